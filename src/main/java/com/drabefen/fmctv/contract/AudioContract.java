/*
 * Defines what an audio view must accept: progress values for the speaker and microphone, plus
 * integer states that select a tip and a mic label.
 */
package com.drabefen.fmctv.contract;

public interface AudioContract {

    interface AudioView {

        void setLoundSpeakerProgress(int progress);

        void setMicProgress(int progress);

        void setTipByState(int problemState);

        void setMicTextByState(int state);
    }
}
