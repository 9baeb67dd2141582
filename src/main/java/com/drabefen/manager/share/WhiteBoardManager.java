/*
 * Provides static, whiteboard-only views of the shared bean registry in ShareBeanManager; each
 * query filters registered beans by the whiteboard data type and casts them to WhiteBoard. It
 * finds the shown board, looks boards up by id or by document file GUID, and counts them against a
 * configurable capacity that defaults to five.
 */
package com.drabefen.manager.share;

import com.drabefen.nativeapi.adaptor.RoomWndState;

import java.util.ArrayList;
import java.util.List;

public class WhiteBoardManager extends ShareBeanManager {

    // 白板集合的最大白板数
    private static int whiteBoardMaxNum = 5;

    /**
     * 获取当前正在显示的白板
     */
    public static WhiteBoard getActive() {
        // Returns the first shown whiteboard in registry order, so if several are shown, only one
        // is returned.
        for (BaseShareBean shareBean : getBeans()) {
            if (shareBean.getType() == RoomWndState.DataType.DATA_TYPE_WB && shareBean.isShow()) {
                return (WhiteBoard) shareBean;
            }
        }

        return null;
    }

    /**
     * 通过ID查找对应的白板
     *
     * @param id 白板ID
     * @return 返回一个白板对象，如果ID没有找到，则返回null
     */
    public static WhiteBoard getById(long id) {
        BaseShareBean bean = ShareBeanManager.getById(id);
        if (bean instanceof WhiteBoard) {
            return (WhiteBoard) bean;
        }
        return null;
    }

    /**
     * 通过GUID查找相应的白板对象
     *
     * @param guid guid值
     * @return 返回一个白板对象，如果GUID没有找到，则返回null
     */
    public static WhiteBoard getWhiteBoardByGuid(String guid) {
        List<WhiteBoard> whiteBoards = getWhiteBoardList();
        for (WhiteBoard whiteBoard : whiteBoards) {
            // Every board must already have pwbData set, since it is dereferenced without a null
            // check; boards whose document is null are skipped.
            if (whiteBoard.pwbData.document != null
                    && whiteBoard.pwbData.document.fileGuid.equals(guid)) {
                return whiteBoard;
            }
        }

        return null;
    }

    public static List<WhiteBoard> getWhiteBoardList() {
        List<BaseShareBean> sources = getByType(RoomWndState.DataType.DATA_TYPE_WB);
        List<WhiteBoard> targets = new ArrayList<>();
        for (BaseShareBean bean : sources) {
            targets.add((WhiteBoard) bean);
        }
        return targets;
    }

    public static boolean isEmpty() {
        return size() == 0;
    }

    /**
     * 白板集合是否已经达到最大白板数
     *
     * @return 达到最大白板数返回true，否则返回false
     */
    public static boolean isFull() {
        // Uses >= so that lowering the limit below the current count also reports full.
        return size() >= whiteBoardMaxNum;
    }

    /**
     * The limit is static, so the change applies to all callers; boards already registered are
     * left in place.
     */
    public static void setWhiteMaxNum(int whiteMaxNum) {
        WhiteBoardManager.whiteBoardMaxNum = whiteMaxNum;
    }

    public static int size() {
        return getByType(RoomWndState.DataType.DATA_TYPE_WB).size();
    }
}
