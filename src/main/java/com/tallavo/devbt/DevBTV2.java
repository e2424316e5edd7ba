/*
 * Drives a Bluetooth RFCOMM card reader. init prepares the adapter and registers a discovery
 * receiver, startDiscovery and stopDiscovery collect devices, and connect opens a socket and runs
 * a challenge exchange before marking the link connected. Every command goes out as a frame built
 * by packageCmdData (0xA2, command, length, data, XOR checksum) through sendCmd. Replies come back
 * through recvPackage, which resyncs on 0xA2 and checks the checksum, and recvCmdRsp then splits
 * them. The socket, streams and mConnStatus are shared state, any I/O failure sets the status to
 * disconnected, and init must run first because it creates the lock and the device list.
 */
package com.tallavo.devbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class DevBTV2 implements Dev {

	/**
	 * Parsed reply holding the frame's command byte and its payload; data is null when the length
	 * byte is zero.
	 */
	static class RSP_DATA {
		public byte cmd;
		public byte[] data;
	}

	/* 连接状态 */
	public static int BT_STATUS_DISCONNECT = 1;
	public static int BT_STATUS_CONNECTING = 2;
	public static int BT_STATUS_CONNECTED = 3;
	public static int BT_STATUS_NOT_SUPPORT = 4;

	/* 绑定的UUID */
	private String mstrUUID = "00001101-0000-1000-8000-00805F9B34FB";

	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mCurrentDev;
	private ArrayList<BluetoothDevice> mListDev;
	/**
	 * Holds one of the BT_STATUS values: init sets it to disconnected, only a fully successful
	 * connect sets it to connected, and any failed read, write, wait or skip resets it to
	 * disconnected.
	 */
	private int mConnStatus;

	private BluetoothSocket mSocket;
	private InputStream mInStream;
	private OutputStream mOutStream;

	private BroadcastReceiver mReceiver;

	/**
	 * Serializes frame writes from sendCmd and sendHeartbeat; it is created in init, so either
	 * call before init throws.
	 */
	private ReentrantLock mSendLock;

	/**
	 * Filled from the handshake reply in initEIDReader; these stay null or zero until a connect
	 * succeeds and disconnect does not clear them.
	 */
	private String mCurrentSN;
	private int mCurrentHWVersion;
	private int mCurrentSWVersion;

	private static DevBTV2 mInstance = null;

	/**
	 * Lazily creates the one shared instance; synchronized so two first callers cannot each create
	 * one.
	 */
	public static synchronized Dev getInstance() {
		if (mInstance == null) {
			mInstance = new DevBTV2();
		}

		return mInstance;
	}

	/**
	 * Handshake sends command 0 with a 10-byte payload (0x00, 0xB4, then the host random bytes)
	 * and expects a reply whose first byte is 0. It then mixes host_rand and key, DES-decrypts
	 * reply bytes 15..22 with the mixed key and compares the result with the mixed host_rand. On a
	 * match it keeps bytes 1..14 as the serial number and byte 23 as version, so the reply must
	 * hold at least 24 bytes.
	 */
	private boolean initEIDReader() {
		byte[] rand = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] auth_code = null;
		
		RSP_DATA rsp;

		/* 认证 */
		auth_code = new byte[10];

		auth_code[0] = (byte) 0;
		auth_code[1] = (byte) 0xB4;

		byte[] host_rand = Misc.genRandom(8).getBytes();
		// The copy assumes exactly 8 random bytes; any more would overrun the 10-byte buffer.
		System.arraycopy(host_rand, 0, auth_code, 2, host_rand.length);

		Misc.logD(String.format("send cmd: %02X, data: %s", (byte) 0, Misc.bytesToHex(auth_code, 0, auth_code.length)));
		if (!sendCmd((byte) 0, auth_code)) {
			Misc.logD("send cmd failed " + 0);
			return false;
		}

		/* 读取数据 */
		rsp = recvCmdRsp();
		if (rsp == null) {
			return false;
		}
		
		// rsp.data is null for a zero-length reply, so an empty reply throws here.
		if (rsp.cmd != 0 || rsp.data[0] != 0) {
			Misc.logD("init error");
			return false;
		}

		// Both arrays change in place: afterwards host_rand is the plaintext the device must have
		// encrypted and key is the DES key used below.
		for (int i = 0; i < 8; i++) {
			host_rand[i] = (byte) (host_rand[i] ^ key[i]);
			key[i] = (byte) (key[i] ^ rand[i]);
		}

		Misc.logD(String.format("src: %s, en %s", Misc.bytesToHex(host_rand, 0, 8), Misc.bytesToHex(rsp.data, 15, 8)));

		/* 获取des解密后的数据 */
		byte[] de = Misc.DesDecrypt(key, rsp.data, 15, 8);

		Misc.logD(String.format("de %s ", Misc.bytesToHex(de, 0, 8)));
		if (Arrays.equals(de, host_rand)) {
			mCurrentSN = new String(rsp.data, 1, 14);
			mCurrentHWVersion = rsp.data[23] & 0xFF;
			mCurrentSWVersion = rsp.data[23] & 0xFF;
			return true;
		}
		Misc.logD("des decrypt error");
		return false;
	}

	/**
	 * Creates the RFCOMM socket for the fixed service UUID and connects. A failed connect closes
	 * the socket, and the streams are only set when every step succeeds.
	 */
	private boolean initSocket(BluetoothDevice dev) {
		try {
			mSocket = dev.createRfcommSocketToServiceRecord(UUID.fromString(mstrUUID));
		} catch (IOException e) {
			Misc.logD("createRfcommSocketToServiceRecord failed");
			return false;
		}

		try {
			mSocket.connect();
		} catch (IOException e) {
			Misc.logD("connnect failed " + e.getMessage());

			try {
				mSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			return false;
		}

		try {
			mInStream = mSocket.getInputStream();
			mOutStream = mSocket.getOutputStream();
		} catch (IOException e) {
			Misc.logD("get stream failed " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Builds a frame 4 bytes longer than the data. Example: cmd 0x04 with no data gives A2 04 00
	 * and checksum A2^04^00 = A6, so the frame is A2 04 00 A6. The length is kept in one byte, so
	 * payloads over 255 bytes get a truncated length.
	 */
	private byte[] packageCmdData(byte cmd, byte[] data) {

		byte checksum = 0;

		/* 检验data长度 */
		int lenData = ((null == data) ? 0 : data.length);

		byte[] pkg = new byte[lenData + 4];

		pkg[0] = (byte) 0xA2;
		pkg[1] = cmd;
		pkg[2] = (byte) (lenData & 0xFF);
		int index = 3;
		if (lenData > 0) {
			System.arraycopy(data, 0, pkg, 3, lenData);
			index += lenData;
		}

		/* 计算校验和 */
		for (int i = 0; i < lenData + 3; i++) {
			checksum ^= pkg[i];
		}

		pkg[index] = checksum;

		return pkg;
	}

	/**
	 * Waits up to 2000 ms for len bytes to be available, then reads in a loop until len bytes sit
	 * in buf at offset. Returns -1 on timeout or exception, the latter also marking the link
	 * disconnected, or a shorter count if the stream ends.
	 */
	private int recvLenData(InputStream instream, byte[] buf, int offset, int len) {
		int rec, totalrec;

		totalrec = 0;
		try {
			/* 等待数据接收 */
			if (waitInputAvailable(instream, len, 2000) < 0) {
				Misc.logD("read data time out");
				return -1;
			}

			do {
				rec = instream.read(buf, offset + totalrec, len - totalrec);

				if (rec < 0) {
					return totalrec;
				}

				totalrec += rec;
			} while (totalrec < len);

		} catch (Exception ex) {
			ex.printStackTrace();
			Misc.logD(ex.getMessage());
			mConnStatus = BT_STATUS_DISCONNECT;
			return -1;
		}

		return totalrec;
	}

	/**
	 * Found devices are appended to mListDev, which startDiscovery clears; the other adapter
	 * actions are only logged.
	 */
	private void registBlutoothRecv() {
		/* 接收绑定的广播 */
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					Misc.logD("onReceive: MAC  " + dev.getAddress() + " name " + dev.getName());
					/* 添加设备到扫描到的设备 */
					mListDev.add(dev);

				} else if (BluetoothDevice.ACTION_UUID.equals(action)) {
					/* 忽略 UUID 广播 */
				} else {
					if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
						Misc.logD("BluetoothAdapter start discovery");
					} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
						Misc.logD("BluetoothAdapter discovery finished");
					} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
						Misc.logD("BluetoothAdapter state changed");
						int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

						if (state == BluetoothAdapter.STATE_ON) {
							Misc.logD("BluetoothAdapter state on");
						}

					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		mContext.registerReceiver(mReceiver, filter);
	}

	/**
	 * Writes a payload-less 0xF0 frame under the send lock and reads no reply; a write failure
	 * marks the link disconnected.
	 */
	private boolean sendHeartbeat() {
		boolean ret = false;

		mSendLock.lock();

		byte cmd = (byte) 0xF0;

		try {
			byte[] pkg = packageCmdData(cmd, null);

			mOutStream.write(pkg, 0, pkg.length);
			ret = true;
		} catch (IOException e) {
			Misc.logD("Heartbeat send data error " + e.getMessage());
			mConnStatus = BT_STATUS_DISCONNECT;
		}

		mSendLock.unlock();

		return ret;
	}

	/**
	 * Polls available() every 10 ms; returns 0 once len bytes are buffered, or -1 once more than
	 * timeout ms have passed or on an exception.
	 */
	private int waitInputAvailable(InputStream istream, int len, int timeout) {
		long start = 0;
		try {
			start = System.currentTimeMillis();
			while (istream.available() < len) {
				if ((System.currentTimeMillis() - start) > timeout) {
					return -1;
				}

				Thread.sleep(10);
			}
		} catch (Exception e) {
			Misc.logD(e.getMessage());
			e.printStackTrace();
			mConnStatus = BT_STATUS_DISCONNECT;
			return -1;
		}
		return 0;
	}

	/**
	 * Sends command 1 with 4 random bytes and expects a reply with command 1 and status 0. It then
	 * checks reply bytes 1 and 2 against the low and high bytes of crc16 computed over the random
	 * bytes followed by challenge.
	 */
	@Override
	public boolean activeCard() {
		byte cmd = 0x1;
		RSP_DATA rsp;

		byte[] challenge = { 0x00, 0x00, 0x00, 0x00 };
		byte[] random = Misc.genRandom(4).getBytes();
		
		if (!sendCmd(cmd, random)) {
			return false;
		}

		rsp = recvCmdRsp();
		if (rsp == null) {
			return false;
		}
		if (rsp.cmd != 1 || rsp.data[0] != 0) {
			Misc.logD("active failed");
			return false;
		}

		byte[] src = new byte[8];
		System.arraycopy(random, 0, src, 0, random.length);
		System.arraycopy(challenge, 0, src, 4, 4);

		/* 校验crc */
		int crc = Misc.crc16(src);

		if ((rsp.data[1] != (byte) (crc & 0xFF)) || (rsp.data[2] != (byte) ((crc >> 8) & 0xFF))) {
			Misc.logD("crc error");
			return false;
		}

		return true;
	}

	/**
	 * mCurrentDev and the connected status are set only after both the socket and the handshake
	 * succeed; a failed handshake closes the socket.
	 */
	@Override
	public boolean connect(BluetoothDevice dev) {
		/* 连接绑定的设备 */
		if (!initSocket(dev)) {
			Misc.logD("connect failed " + dev.getName());
			return false;
		} else {
			Misc.logD("connect success " + dev.getName());
		}

		if (!initEIDReader()) {
			Misc.logD("dev auth failed " + dev.getName());
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return false;
		} else {
			Misc.logD("dev auth success " + dev.getName());
		}

		mCurrentDev = dev;
		mConnStatus = BT_STATUS_CONNECTED;
		return true;
	}

	/**
	 * Returns true only when a socket existed and closed without error; the status becomes
	 * disconnected in every case.
	 */
	@Override
	public boolean disconnect() {
		try {
			if (null != mSocket) {
				mSocket.close();
				mConnStatus = BT_STATUS_DISCONNECT;
				return true;
			}

		} catch (IOException e) {
			e.printStackTrace();

		}

		mConnStatus = BT_STATUS_DISCONNECT;
		return false;
	}

	@Override
	public String getBTName() {
		if (null != mCurrentDev) {
			return mCurrentDev.getName();
		}

		return null;
	}

	/**
	 * Returns the first payload byte of a command 0x04 reply as 0..255, or 0 on any failure, so 0
	 * cannot tell an empty battery from an error.
	 */
	@Override
	public int getBatteryPower() {
		if (!sendCmd((byte) 0x04, null)) {
			return 0;
		}

		RSP_DATA rsp = recvCmdRsp();
		if (rsp == null) {
			return 0;
		}

		if (rsp.cmd != 0x04) {
			return 0;
		}

		return (rsp.data[0] & 0xFF);
	}

	@Override
	public int getDevHWVersion() {
		return mCurrentHWVersion;
	}

	@Override
	public String getDevMac() {
		if (null != mCurrentDev) {
			return mCurrentDev.getAddress();
		}

		return null;
	}

	@Override
	public String getDevSN() {
		return mCurrentSN;
	}

	@Override
	public int getDevSWVersion() {
		return mCurrentSWVersion;
	}

	/**
	 * Returns false only when there is no default adapter; enable() is requested without waiting
	 * for the adapter to turn on.
	 */
	@Override
	public boolean init(Context context) {
		mContext = context;

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		/* 获取本地蓝牙设备，为空不支持蓝牙 */
		if (null == mBluetoothAdapter) {
			return false;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}

		mSendLock = new ReentrantLock();

		mListDev = new ArrayList<BluetoothDevice>();
		mListDev.clear();
		mConnStatus = BT_STATUS_DISCONNECT;

		registBlutoothRecv();

		return true;
	}

	/**
	 * Beyond the status flag, sends a heartbeat so a dead link shows up as a failed write.
	 */
	@Override
	public boolean isConnect() {
		if (mConnStatus != BT_STATUS_CONNECTED) {
			return false;
		}

		if (!sendHeartbeat()) {
			return false;
		}

		return true;
	}

	/**
	 * The buffer fits the largest frame: 3 header bytes, 255 payload bytes and 1 checksum byte.
	 */
	public RSP_DATA recvCmdRsp() {
		byte[] buf = new byte[3 + 255 + 1];

		int len = recvPackage(buf);
		if (len < 0) {
			return null;
		}

		Misc.logD(String.format("recv package: %s", Misc.bytesToHex(buf, 0, len)));

		RSP_DATA rsp = new RSP_DATA();
		rsp.cmd = buf[1];
		len = buf[2] & 0xFF;
		if (len == 0) {
			rsp.data = null;
		} else {
			rsp.data = new byte[len];
			System.arraycopy(buf, 3, rsp.data, 0, len);
		}

		return rsp;
	}

	/**
	 * Discards bytes until 0xA2, reads command and length, then payload plus checksum, and returns
	 * the frame length or -1 on timeout, missing stream or nonzero checksum. Example: A2 04 01 50
	 * F7 gives A2^04^01^50^F7 = 0 and returns 5.
	 */
	public int recvPackage(byte[] buf) {
		if (null == mInStream) {
			return -1;
		}

		int len;

		while (true) {
			if (recvLenData(mInStream, buf, 0, 1) < 0) {
				return -1;
			}

			if (buf[0] == (byte) 0xA2) {
				break;
			}
		}

		if (recvLenData(mInStream, buf, 1, 2) < 0) {
			Misc.logD("recvLenData error");
			return -1;
		}

		len = buf[2] & 0xFF;

		if (recvLenData(mInStream, buf, 3, len + 1) < 0) {
			Misc.logD("recvLenData 111 error");
			return -1;
		}

		int i, pkg_len;

		byte checksum = 0;

		for (i = 0, pkg_len = len + 4; i < pkg_len; i++) {
			checksum ^= buf[i];
		}

		/* 校验 */
		if (checksum != 0) {
			return -1;
		}

		return pkg_len;
	}

	/**
	 * Sends the APDU as command 2 and returns the reply payload, reading the frame directly
	 * instead of through recvCmdRsp. Returns null when the send fails, the reply fails the
	 * checksum, is not command 2 or has an empty payload.
	 */
	@Override
	public byte[] sendApdu(byte[] in) {
		byte cmd = (byte) 0x02;

		byte[] out = null;

		/* 接收数据缓存 */
		byte[] cmd_data = new byte[3 + 255 + 1];
		if (!sendCmd(cmd, in)) {

			Misc.logD("send error");
			return null;
		}

		Misc.logD(String.format("send len: %d, data: %s", in.length, Misc.bytesToHex(in, 0, in.length)));

		/*
		 * 读取返回数据 格式为： A2 + 命令字 + 长度 + 数据 + 校验和
		 */
		if (recvPackage(cmd_data) < 0 || cmd_data[1] != 2 || cmd_data[2] == 0) {
			Misc.logD("rsp error");
			return null;
		}

		/* 获取out_len */
		int out_len = cmd_data[2] & 0xFF;

		/* 拷贝 */
		out = new byte[out_len];
		System.arraycopy(cmd_data, 3, out, 0, out_len);

		Misc.logD(String.format("recv len: %d, data: %s", out.length, Misc.bytesToHex(out, 0, out.length)));

		return out;
	}

	/**
	 * Drops unread input before writing so a stale reply is not taken as the answer to this
	 * command; the drain runs outside the lock.
	 */
	public boolean sendCmd(byte cmd, byte[] data) {

		if (mOutStream == null) {
			return false;
		}

		/* 通讯时清空缓存 */
		try {
			int dataLen = mInStream.available();
			mInStream.skip(dataLen);
		} catch (IOException e1) {
			e1.printStackTrace();
			mConnStatus = DevBTV2.BT_STATUS_DISCONNECT;

			return false;
		}

		boolean ret = false;

		/* 加锁 */
		mSendLock.lock();

		try {
			byte[] pkg = packageCmdData(cmd, data);

			mOutStream.write(pkg, 0, pkg.length);
			ret = true;

		} catch (IOException e) {
			Misc.logD("bluetooth send data error " + e.getMessage());
			mConnStatus = DevBTV2.BT_STATUS_DISCONNECT;
		}

		/* 解锁 */
		mSendLock.unlock();

		return ret;
	}

	/**
	 * Clears earlier results so stopDiscovery reports only this scan's finds.
	 */
	@Override
	public void startDiscovery() {
		mListDev.clear();
		mBluetoothAdapter.startDiscovery();
	}

	/**
	 * Returns bonded devices followed by discovered ones; a device that is both bonded and
	 * discovered appears twice.
	 */
	@Override
	public List<BluetoothDevice> stopDiscovery() {
		mBluetoothAdapter.cancelDiscovery();

		/* 返回绑定的与查询到的设备 */
		List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();

		/* 添加已绑定的设备 */
		list.addAll(mBluetoothAdapter.getBondedDevices());

		/* 增加扫描到的设备 */
		list.addAll(mListDev);

		return list;

	}

}
