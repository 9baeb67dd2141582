/*
 * Keeps the open boards in one static list shared by the whole process, newest first.
 * ShareWb.openWb checks the capacity through isFull before asking for a new board.
 */
package com.drabefen.manager.meeting.share;

import java.util.ArrayList;

/**
 * 应该保存5个白板
 */
public class WhiteBoardManager {
    private static ArrayList<WhiteBoard> whiteBoards = new ArrayList<WhiteBoard>();
    /**
     * 允许打开的最大白板数
     */
    private static int whiteBoardMaxNum = 5;


    /**
     * Null and an id that is already present are ignored; a new board goes to index 0. No capacity
     * check happens here.
     */
    public static void add(WhiteBoard whiteBoard) {
        if (whiteBoard == null) {
            return;
        }

        for (int i = 0; i < whiteBoards.size(); i++) {
            if (whiteBoards.get(i).getId() == whiteBoard.getId()) {
                return;
            }
        }
        whiteBoards.add(0, whiteBoard);
    }

    public static void clearAll() {
        whiteBoards.clear();
    }

    public static WhiteBoard getWhiteBoardById(long whiteBoardId) {
        WhiteBoard whiteBoard = null;
        for (WhiteBoard whiteBoardTemp : whiteBoards) {
            if (whiteBoardTemp.getId() == whiteBoardId) {
                whiteBoard = whiteBoardTemp;
                break;
            }
        }
        return whiteBoard;
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes alter the stored boards.
     */
    public static ArrayList<WhiteBoard> getWhiteBoardList() {
        return whiteBoards;
    }

    public static boolean isEmpty() {
        return whiteBoards.size() <= 0;
    }


    /**
     * With the default cap of 5, four boards give false and five give true; lowering the cap below
     * the current size makes this true at once.
     */
    public static boolean isFull() {
        return whiteBoards.size() >= whiteBoardMaxNum;
    }

    public static void remove(long whiteBoardId) {
        for (int i = 0; i < whiteBoards.size(); i++) {
            if (whiteBoards.get(i).getId() == whiteBoardId) {
                whiteBoards.remove(i);
                return;
            }
        }
    }

    public static void setWhiteMaxNum(int whiteMaxNum) {
        WhiteBoardManager.whiteBoardMaxNum = whiteMaxNum;
    }
}
