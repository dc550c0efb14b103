package app.auth;

/**
 * 设备标识提供者：各厂商的设备 id 服务
 */
public abstract class DeviceIdProvider {

    /**
     * The device id from the vendor's service, "" on any failure. Blocks, so call it off the
     * main thread.
     */
    public abstract String getDeviceId();
}
