package com.drabefen.manager.share;

import com.drabefen.nativeapi.adaptor.RoomWndState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The items shared in the room's data area, in tab order. At most one is shown (active); its index
 * and type describe the tab area in the room's window state. Managers of one kind of item (such
 * as the whiteboards) extend it.
 */
public class ShareBeanManager {

    private static final List<BaseShareBean> beans = new ArrayList<>();

    protected ShareBeanManager() {
    }

    /**
     * Adds the item, or replaces the one with the same id.
     */
    public static synchronized void add(BaseShareBean bean) {
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i).getId() == bean.getId()) {
                bean.setShow(beans.get(i).isShow());
                beans.set(i, bean);
                return;
            }
        }
        beans.add(bean);
    }

    public static synchronized void remove(long id) {
        for (Iterator<BaseShareBean> it = beans.iterator(); it.hasNext(); ) {
            if (it.next().getId() == id) {
                it.remove();
            }
        }
    }

    public static synchronized void removeByType(RoomWndState.DataType type) {
        for (Iterator<BaseShareBean> it = beans.iterator(); it.hasNext(); ) {
            if (it.next().getType() == type) {
                it.remove();
            }
        }
    }

    public static synchronized void clear() {
        beans.clear();
    }

    public static synchronized boolean isEmpty() {
        return beans.isEmpty();
    }

    public static synchronized BaseShareBean getById(long id) {
        for (BaseShareBean bean : beans) {
            if (bean.getId() == id) {
                return bean;
            }
        }
        return null;
    }

    /**
     * A new list of the items, in tab order.
     */
    public static synchronized List<BaseShareBean> getBeans() {
        return new ArrayList<>(beans);
    }

    public static synchronized List<BaseShareBean> getByType(RoomWndState.DataType type) {
        List<BaseShareBean> result = new ArrayList<>();
        for (BaseShareBean bean : beans) {
            if (bean.getType() == type) {
                result.add(bean);
            }
        }
        return result;
    }

    /**
     * Shows the item with this id and hides the others; an unknown id changes nothing.
     */
    public static synchronized void setShowById(long id) {
        if (getById(id) == null) {
            return;
        }
        for (BaseShareBean bean : beans) {
            bean.setShow(bean.getId() == id);
        }
    }

    /**
     * Shows the first item of this type and hides the others; no such item changes nothing.
     */
    public static synchronized void setShowByType(RoomWndState.DataType type) {
        List<BaseShareBean> ofType = getByType(type);
        if (!ofType.isEmpty()) {
            setShowById(ofType.get(0).getId());
        }
    }

    /**
     * The tab area's blocks, one per item in tab order.
     */
    public static synchronized RoomWndState.DataBlock[] getDataBlock() {
        RoomWndState.DataBlock[] blocks = new RoomWndState.DataBlock[beans.size()];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = beans.get(i).toDataBlock();
        }
        return blocks;
    }

    /**
     * Index of the shown item, 0 when none is shown.
     */
    public static synchronized int getActiveIndex() {
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i).isShow()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Type of the shown item; the whiteboard when none is shown.
     */
    public static synchronized RoomWndState.DataType getActiveType() {
        for (BaseShareBean bean : beans) {
            if (bean.isShow()) {
                return bean.getType();
            }
        }
        return RoomWndState.DataType.DATA_TYPE_WB;
    }

    /**
     * The screen being received: the virtual user's (id 1) or another user's (id 3); null when
     * none. This device's own screen (id 2) is not one.
     */
    public static synchronized VncShareBean getVncRecvBean() {
        for (BaseShareBean bean : beans) {
            if (bean instanceof VncShareBean && bean.getId() != 2L) {
                return (VncShareBean) bean;
            }
        }
        return null;
    }

    public static synchronized void removeVncRecvBean() {
        VncShareBean bean = getVncRecvBean();
        if (bean != null) {
            remove(bean.getId());
        }
    }

    public static synchronized void setVncRecvShow() {
        VncShareBean bean = getVncRecvBean();
        if (bean != null) {
            setShowById(bean.getId());
        }
    }
}
