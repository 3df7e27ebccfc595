package ru.talriria.util.evdev;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import ru.talriria.util.Root;
import ru.talriria.util.Util;

/**
 * Reads 16-byte evdev records from one device, chosen by a fixed path or by a name mask, and
 * passes each parsed event to onInputEvent. If the device is missing or lost, it retries every
 * REOPEN_TIMEOUT.
 */
public abstract class InputDeviceReader {

    public static final int REOPEN_TIMEOUT = 10 * 1000; // 10 SEC
    private String mDeviceNameMask = "";
    private String mDeviceFixedFName = "";
    private volatile boolean mActiveFlag = false;
    protected final Logger LOGGER;

    public abstract void onInputEvent(InputDeviceEvent event);
    public final boolean isActive() {
        return mActiveFlag;
    }

    public InputDeviceReader(String deviceName, Logger logger) {
        LOGGER = logger;
        setDeviceName(deviceName);
        mActiveFlag = false;

        // This thread never ends. Each time readEventDevice returns (no device, device lost, or
        // cat exited), it waits 10 s and looks up the device again.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                while (true) {
                    readEventDevice();
                    Util.sleep(REOPEN_TIMEOUT);
                }
            }
        };
        
        (new Thread(r)).start();
    }

    /**
     * A "path:" prefix selects a fixed file: the text after the 5-character prefix. Any other
     * value is a substring matched against device names. Null or empty clears both, so every read
     * attempt returns at once.
     */
    public final void setDeviceName(String deviceName) {
        mDeviceFixedFName = "";
        mDeviceNameMask = "";

        if ( deviceName != null && !deviceName.isEmpty() ) {
            if ( deviceName.startsWith("path:") ) {
                mDeviceFixedFName = deviceName.substring(5);
                mDeviceNameMask = "";
            }
            else {
                mDeviceNameMask = deviceName == null ? "" : deviceName;
                mDeviceFixedFName = "";
            }
        }
    }

    /**
     * Returns the first eventN directory whose device/name contains the mask. Returns "" when the
     * mask is empty, nothing matches, or listing fails. File.list order is unspecified, so with
     * several matches which one wins is not fixed.
     */
    public String findEventDevice() {
        if (mDeviceNameMask == null || mDeviceNameMask.isEmpty()) {
            return "";
        }

        try {
            File sysClassInput = new File("/sys/class/input/");
            for ( String evdev: sysClassInput.list() ) {
                if (evdev.startsWith("event")) {
                    File nameFile = new File(new File(sysClassInput, evdev)
                        , "device/name");
                    String name = Util.readFile(nameFile);
                    if (name.contains(mDeviceNameMask)) {
                        return evdev;
                    }
                }
            }
        }
        catch (Exception e) {
            LOGGER.fine("Find evdev exc: " + e);
        }
        return "";
    }

    public static final int EV_SYN = 0;
    public static final int EV_KEY = 1;
    public static final int EV_REL = 2;
    public static final int EV_ABS = 3;
    public static final int EV_MSC = 4;
    public static final int EV_SW = 5;
    public static final int EV_LED = 17;
    public static final int EV_SND = 18;
    public static final int EV_REP = 20;
    public static final int EV_FF = 21;
    public static final int EV_PWR = 22;
    public static final int EV_FF_STATUS = 23;

    public void readEventDevice() {
        String devEventFName = "";
        // A fixed path takes precedence over the mask.
        if ( mDeviceFixedFName != null && !mDeviceFixedFName.isEmpty() ) {
            devEventFName = mDeviceFixedFName;
        }
        else if ( mDeviceNameMask != null && !mDeviceNameMask.isEmpty() ) {
            String eventName = findEventDevice();
            if (eventName.isEmpty()) {
                return;
            }
            devEventFName = "/dev/input/" + eventName;
        }
        if ( devEventFName == null || devEventFName.isEmpty() ) {
            return;
        }

        // The chmod runs before the canRead check, so the check sees the widened permissions.
        Root.syncExec("chmod 775 " + devEventFName);
        File devEventFile = new File(devEventFName);
        if (!devEventFile.canRead()) {
            LOGGER.fine("Can't read evdev: " + devEventFName);
            return;
        }

        LOGGER.info("Use evdev: " + devEventFName);
        

        Process process = null;
        InputStream inputStream = null;
        try {
            process = new ProcessBuilder("cat", devEventFName).start();
            inputStream = process.getInputStream();

            // one raw input_event record is 16 bytes
            byte[] bytes = new byte[16];
            // The reader counts as active only while the cat stream is being read.
            mActiveFlag = true;
            while (true) {
                // Polling available() instead of blocking in read lets the loop notice the device
                // node vanishing or cat exiting.
                if ( inputStream.available() < 16 ) {
                    Util.sleep(500);
                    if ( !devEventFile.canRead() ) {
                        LOGGER.warning("Lost evdev file");
                        break;
                    }

                    try {
                        // exitValue throws IllegalThreadStateException while cat is still running,
                        // so this line is reached only after cat has exited.
                        LOGGER.warning("Exit cat evdev: " + process.exitValue());
                        break;
                    }
                    catch(IllegalThreadStateException e) {
                    }
                    continue;
                }
                
                inputStream.read(bytes, 0, 16);
                // A record that fails to parse, or a handler that throws, is dropped and reading
                // continues.
                try {
                    InputDeviceEvent event = new InputDeviceEvent(bytes);
                    LOGGER.fine("Got: " + event);
                    onInputEvent(event);                    
                }
                catch (Exception e) {
                    continue;
                }                
            }
        }
        catch (IOException e) {
            LOGGER.severe("Read evdev exc: " + e);
        }
        if (inputStream != null)
            Util.close(inputStream);
        if (process != null) {
            try {
                process.waitFor();
            } catch (InterruptedException e) {
            }
        }
        // This is reset only after the stream is closed and cat has been waited for.
        mActiveFlag = false;
    }
}
