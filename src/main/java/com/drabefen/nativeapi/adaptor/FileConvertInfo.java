package com.drabefen.nativeapi.adaptor;

/**
 * States reported by RemoteFileConvertNotify while a file is uploaded and converted.
 */
public class FileConvertInfo {

    public enum ConvertState {
        CONVERT_STATE_WAITNG(0), CONVERT_STATE_CONVERTING(1), CONVERT_STATE_FAILED(2),
        CONVERT_STATE_CANCELED(3);

        private final int value;

        ConvertState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Any other upload status is an error; 5 is a file too large for the server.
     */
    public enum UploadState {
        UPLOAD_STATE_UNKNOWN(0), UPLOAD_STATE_UPLOADING(1);

        private final int value;

        UploadState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
