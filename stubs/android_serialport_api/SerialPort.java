package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the kiosk's native serial port driver: opens the device path for reading and
 * writing (so a FIFO opens at once and acts as the card reader); the baud rate and flags are
 * taken and not used, as a FIFO has none.
 */
public class SerialPort {

	private final RandomAccessFile mFile;
	private final InputStream mInput;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		// A device that exists without read and write access throws here at once; the library's
		// class first tries su chmod 666 and throws only if that fails.
		if (device.exists() && !(device.canRead() && device.canWrite())) {
			throw new SecurityException("no read/write access to " + device);
		}
		mFile = new RandomAccessFile(device, "rw");
		mInput = new FileInputStream(mFile.getFD());
	}

	public InputStream getInputStream() {
		return mInput;
	}

	public void close() {
		try {
			mFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
