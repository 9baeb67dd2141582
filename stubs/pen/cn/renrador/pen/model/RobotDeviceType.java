// Stand-in for the pen kit's RobotDeviceType (the pen maker's kit, not in src): pen models. The
// values are the stand-in's own: distinct and below 256, since a pen reports its model in a byte.
package cn.renrador.pen.model;

public enum RobotDeviceType {
    T8A(1), T8B(2), T8C(3), T9A(4), T9E(5), T9B_YD2(6), T9B_ZXB(7), T9W_TY(8), T9W_H(9),
    T9W_A_TY(10), T9W_TAL(11), T9W_B(12), T9W_B_KZ(13), T9W_WX(14), T9W_YJ(15), Y9W_A_XF(16),
    X9_TAL(17), W9_XF(18), W7(19), C7(20), X8(21), X8E_A5(22);

    private final int value;

    RobotDeviceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
