/*
 * Reads chosen byte ranges from a file through one FileInputStream, moving only forward, and
 * decodes 16- and 32-bit values and 12-byte directory entries from them. createFileInputStream
 * opens the stream and resets the shared position and byte order. readFile then skips from
 * current_file_pointer to each requested offset, so callers must ask for offsets in increasing
 * order. Subclasses set little_endian after reading a byte-order word, and every later decode uses
 * it.
 */
package com.belvelia.wu.wmau;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a file forward only, tracking the stream position in current_file_pointer; multi-byte
 * values are read big-endian unless little_endian is set.
 */
public class InputFileStreamUtil {
	/**
	 * One 12-byte directory entry: tag, type, count and a value-or-offset word, plus total_bytes
	 * and isOffset, which are derived from type and count. Being an inner class, it is created
	 * only through an instance.
	 */
	public class IFDInfo {
		int tag;
		int type;
		int count;
		int val_ofst;
		boolean isOffset;
		int total_bytes;

		private final static int IFD_TYPE_BYTE = 1;
		private final static int IFD_TYPE_ASCII = 2;
		private final static int IFD_TYPE_SHORT = 3;
		private final static int IFD_TYPE_LONG = 4;
		private final static int IFD_TYPE_RATIONAL = 5;
		private final static int IFD_TYPE_UNDEFINED = 7;
		private final static int IFD_TYPE_SLONG = 9;
		private final static int IFD_TYPE_SRATIONAL = 10;
	}

	private String file_path = null;
	private int current_file_pointer = 0;
	protected boolean little_endian = false;

	private static final int idf_info_size = 12;

	protected FileInputStream createFileInputStream(String path) {
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(new File(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		file_path = path;
		current_file_pointer = 0;
		little_endian = false;
		return fis;
	}

	protected void closeFileInputStream(FileInputStream fis, String path) {
		// Only the stream opened for the most recent path is closed; for any other path the method
		// returns and leaves the stream open. path must not be null.
		if (!path.equals(file_path))
			return;

		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected int readFile(FileInputStream fis, byte[] buf, int pointer, int size) {
		if (fis == null)
			return -1;

		// The stream cannot move backward, so a request before the current position reads nothing,
		// returns 0 and leaves buf unchanged.
		if (pointer < current_file_pointer)
			return 0;

		try {
			fis.skip(pointer - current_file_pointer);
			current_file_pointer = pointer;
		} catch (IOException e) {
			e.printStackTrace();
		}

		int res = -1;

		try {
			res = fis.read(buf, 0, size);
			current_file_pointer += res;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * 16-bit value in 0..65535, e.g. bytes FF D8 give 0xFFD8 (0xD8FF when little_endian).
	 */
	protected int copyToShort(byte[] buf, int start) {
		int byteToShort = 0;

		byteToShort |= ((buf[start + 0] & 0x000000ff) << 8 * 1);
		byteToShort |= ((buf[start + 1] & 0x000000ff) << 8 * 0);

		return little_endian ? Integer.reverseBytes(byteToShort) >>> 16 : byteToShort;
	}
	
	/**
	 * 32-bit value, big-endian unless little_endian; a most significant byte of 0x80 or more gives
	 * a negative int.
	 */
	protected int copyToInt(byte[] buf, int start) {
		int byteToInt = 0;

		byteToInt |= ((buf[start + 0] & 0x000000ff) << 8 * 3);
		byteToInt |= ((buf[start + 1] & 0x000000ff) << 8 * 2);
		byteToInt |= ((buf[start + 2] & 0x000000ff) << 8 * 1);
		byteToInt |= ((buf[start + 3] & 0x000000ff) << 8 * 0);

		return little_endian ? Integer.reverseBytes(byteToInt) : byteToInt;
	}

	/**
	 * Splits value into size bytes, most significant first, whatever little_endian says; e.g.
	 * 0x1234 gives 12 34 with size 2 and 00 00 12 34 with size 4.
	 */
	protected byte[] copyToByte(int value, int size) {
		byte[] buf = new byte[size];

		for (int c = 0; c < size; c++) {
			int cConvertBytes = 8 * (size - c - 1);
			int byteValue = (0xff << cConvertBytes & value) >> cConvertBytes & 0x000000ff;

			buf[c] = (byte) byteValue;
		}

		return buf;
	}

	protected int getIFDInfo(FileInputStream fis, IFDInfo[] ifd_info, int num, int pointer) {
		byte[] buf = new byte[idf_info_size * num];
		int read_size = readFile(fis, buf, pointer, idf_info_size * num);

		int cbuf = 0;

		for (int c = 0; c < num; c++) {
			ifd_info[c] = new IFDInfo();
			ifd_info[c].tag = copyToShort(buf, cbuf);
			cbuf += 2;
			ifd_info[c].type = copyToShort(buf, cbuf);
			cbuf += 2;
			ifd_info[c].count = copyToInt(buf, cbuf);
			cbuf += 4;
			ifd_info[c].val_ofst = copyToInt(buf, cbuf);
			cbuf += 4;

            setIFDValueField(ifd_info[c]);
		}

		return read_size;

	}
	
	private void setIFDValueField(IFDInfo ifd_info) {
    	int type_size = 0;
    	switch (ifd_info.type) {
		case IFDInfo.IFD_TYPE_BYTE:
		case IFDInfo.IFD_TYPE_ASCII:
		case IFDInfo.IFD_TYPE_UNDEFINED:
			type_size = 1;
			break;
		case IFDInfo.IFD_TYPE_SHORT:
			type_size = 2;
			break;
		case IFDInfo.IFD_TYPE_LONG:
		case IFDInfo.IFD_TYPE_SLONG:
			type_size = 4;
			break;
		case IFDInfo.IFD_TYPE_RATIONAL:
		case IFDInfo.IFD_TYPE_SRATIONAL:
			type_size = 8;
			break;
			
		default:
			break;
		}
    	
    	// An unknown type gives a size of 0, so total_bytes is 0 and the value counts as inline.
    	// E.g. count 1 of type LONG is 4 bytes and stays in val_ofst, while count 32 of type 7 is
    	// 32 bytes, so val_ofst holds an offset.
    	ifd_info.total_bytes = ifd_info.count * type_size;
    	if (ifd_info.total_bytes <= 4)
    		ifd_info.isOffset = false;	// value field value
    	else
    		ifd_info.isOffset = true;	// value field Offset to value
	}
}
