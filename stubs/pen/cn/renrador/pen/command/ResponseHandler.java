// Stand-in for the pen kit's ResponseHandler (the pen maker's kit, not in src): the link type of
// the command handler chain. Each handler handles its own code and passes any other frame to next.
package cn.renrador.pen.command;

import cn.renrador.pen.service.device.DeviceConnection;
import cn.renrador.pen.utils.ByteConverter;

public abstract class ResponseHandler<T> {
    protected final DeviceConnection service;
    protected final ByteConverter codec = new ByteConverter();
    protected ResponseHandler<T> next;

    public ResponseHandler(DeviceConnection service) {
        this.service = service;
    }

    /** Links next behind this handler and returns it, so a chain reads a.setNext(b).setNext(c). */
    public ResponseHandler<T> setNext(ResponseHandler<T> next) {
        this.next = next;
        return next;
    }

    public abstract void onData(T data);
}
