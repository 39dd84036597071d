/*
 * Reads metadata from a raw image file whose extension is NEF or NRW by walking its TIFF-style
 * directory structure: the byte-order mark, then the first directory (IFD), then the Exif, GPS and
 * up to two sub-IFDs that the first directory points to. The constructor opens the stream, and
 * analyze() must run before any getter, because it fills the IFDInfo arrays, entry counts and
 * offsets that the getters search. Getters find a tag with getData, which decodes the value from
 * the entry's packed 4-byte field or reads it from the file at the entry's offset. Every read goes
 * through readFile, which tracks current_file_pointer and reopens the stream as needed, and every
 * multi-byte conversion follows the byte order stored in endian.
 */
package com.belvelia.wu.wmau;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class ExifAnalyzer {

	/**
	 * One 12-byte directory entry; total_bytes is the type size times count, and isOffset says
	 * whether val_ofst holds the value itself or a file offset to it.
	 */
	public class IFDInfo {	
		int tag;
		int type;
		int count;
		int val_ofst;
		int total_bytes;
		boolean isOffset;
	}
	
	class Endian {
		/**
		 * Each value is the two identical byte-order letters read as a short, so it compares equal
		 * in either byte order.
		 */
		static final int BIG = 0x4D4D;
		static final int LITTLE = 0x4949;
	}

	/**
	 * Bytes per directory entry: tag 2, type 2, count 4, value or offset 4.
	 */
	private static final int idf_info_size = 12;
	private static final int offset_entry_count = 8;

	private static final int IFD_TYPE_BYTE = 1;
	private static final int IFD_TYPE_ASCII = 2;
	private static final int IFD_TYPE_SHORT = 3;
	private static final int IFD_TYPE_LONG = 4;
	private static final int IFD_TYPE_RATIONAL = 5;
	private static final int IFD_TYPE_UNDEFINED = 7;
	private static final int IFD_TYPE_SLONG = 9;
	private static final int IFD_TYPE_SRATIONAL = 10;

	private static final int IFD_TAG_NewSubFileType = 0x00fe;
	private static final int IFD_TAG_ImageWidth = 0x0100;
	private static final int IFD_TAG_ImageLength = 0x0101;
	private static final int IFD_TAG_BitsPerSample = 0x0102;
	private static final int IFD_TAG_Compression = 0x0103;
	private static final int IFD_TAG_PhotometricInterpretation = 0x0106;
	private static final int IFD_TAG_StripOffsets = 0x0111;
	private static final int IFD_TAG_Orientation = 0x0112;
	private static final int IFD_TAG_SamplesPerPixel = 0x0115;
	private static final int IFD_TAG_RowsPerStrip = 0x0116;
	private static final int IFD_TAG_StripByteCounts = 0x0117;
	private static final int IFD_TAG_XResolution = 0x011A;
	private static final int IFD_TAG_YResolution = 0x011B;
	private static final int IFD_TAG_PlanarConfiguration = 0x011C;
	private static final int IFD_TAG_ResolutionUnit = 0x0128;
	private static final int IFD_TAG_Software = 0x0131;
	private static final int IFD_TAG_DateTime = 0x0132;
	private static final int IFD_TAG_Artist = 0x013B;
	private static final int IFD_TAG_ReferenceBlackWhite = 0x0214;
	private static final int IFD_TAG_Copyright = 0x8298;
	private static final int IFD_TAG_ExifIfdPointer = 0x8769;
	private static final int IFD_TAG_GPSInfoIfdPointer = 0x8825;
	private static final int IFD_TAG_DateTimeOriginal = 0x9003;
	private static final int IFD_TAG_FLASH = 0x9209;
	private static final int IFD_TAG_FOCAL_LENGTH = 0x920A;
	private static final int IFD_TAG_TiffEpStandardID = 0x9216;
	private static final int IFD_TAG_SubIFDs = 0x014A;
	private static final int IFD_TAG_Make = 0x010F;
	private static final int IFD_TAG_Model = 0x0110;



	private static final int SubIFD1_TAG_NewSubFileType = 0x00FE;
	private static final int SubIFD1_TAG_Compression = 0x0103;
	private static final int SubIFD1_TAG_XResolution = 0x011A;
	private static final int SubIFD1_TAG_YResolution = 0x011B;
	private static final int SubIFD1_TAG_ResolutionUnit = 0x128;
	private static final int SubIFD1_TAG_YCbCrPositioning = 0x0213;
	private static final int SubIFD1_TAG_JPEGInterchangeFormat = 0x0201;
	private static final int SubIFD1_TAG_JPEGInterchangeFormatLength = 0x0202;

	private static final int SubIFD2_TAG_NewSubFileType = 0x00FE;
	private static final int SubIFD2_TAG_ImageWidth = 0x0100;
	private static final int SubIFD2_TAG_ImageLength = 0x0101;
	private static final int SubIFD2_TAG_Compression = 0x0103;
	private static final int SubIFD2_TAG_PhotometricInterpretation = 0x0106;
	private static final int SubIFD2_TAG_Orientation = 0x0112;
	private static final int SubIFD2_TAG_SamplesPerPixel = 0x0115;
	private static final int SubIFD2_TAG_RowsPerStrip = 0x0116;
	private static final int SubIFD2_TAG_BitsPerSample = 0x0102;
	private static final int SubIFD2_TAG_PlanarConfiguration = 0x011C;
	private static final int SubIFD2_TAG_CFARepeatPatternDim = 0x828D;
	private static final int SubIFD2_TAG_CFAPattern= 0x828E;
	private static final int SubIFD2_TAG_ResolutionUnit = 0x128;
	private static final int SubIFD2_TAG_StripOffsets = 0x0111;
	private static final int SubIFD2_TAG_StripByteCounts = 0x0117;
	private static final int SubIFD2_TAG_XResolution = 0x011A;
	private static final int SubIFD2_TAG_YResolution = 0x011B;
	private static final int SubIFD2_TAG_SensingMethod = 0x9217;

	private static final int exif_resolution_dpi = 300;

	private int thumbnail_image_bytes ;
	private int preview_image_bytes ;
	private int main_image_bytes;
	private int SubIfd1Count;
	private int SubIfd2Count;
	private int GpsIfdCount;
	private int ExifIfdCount;


	/**
	 * Stream position known to readFile; Integer.MAX_VALUE after a read means the stream is closed
	 * and must be reopened.
	 */
	private int current_file_pointer;

	private byte readBytes[];

	private String FilePath;
	private FileInputStream NefFile;

	private int ifdCnt;
	/* Main IFD Info List */
	private final int DirectoryEntryIfds = 1;
	/**
	 * With DirectoryEntryIfds at 1, only the 0th IFD is ever stored here.
	 */
	private IFDInfo[][] DirectoryEntry = new IFDInfo[DirectoryEntryIfds][];
	private ArrayList<Integer> DirectoryEntryCount = new ArrayList<Integer>();
	private IFDInfo[] SubIFD1;
	private IFDInfo[] SubIFD2;
	private IFDInfo[] GpsIFD;
	private IFDInfo[] ExifIFD;

	/**
	 * The -1 values set in the constructor mean the pointer was not found or was not stored
	 * inline.
	 */
	private int offset_exif_ifd ;
	private int offset_gps_ifd ;
	/**
	 * A zero in slot 0 or 1 means that sub-IFD is absent; analyze tests for exactly this.
	 */
	private int[] offset_sub_ifd = new int[2];
	private int offset_thumbnail_image ;
	private int offset_preview_image ;
	private int offset_main_image ;
	
	private int endian = Endian.BIG;

	public ExifAnalyzer(String inputFilePath) {
		current_file_pointer = 0;
		thumbnail_image_bytes = 0;
		preview_image_bytes = 0;
		main_image_bytes = 0;

		offset_exif_ifd = -1;
		offset_gps_ifd = -1;
		offset_thumbnail_image = -1;
		offset_preview_image = -1;
		offset_main_image = -1;

		FilePath = inputFilePath;
		ifdCnt = 0;

		// For any other extension NefFile stays null, every readFile returns -1 and leaves its
		// buffer zeroed, so analyze reads a first-IFD offset of 0 and parses nothing.
		if (isRAW(FilePath))	{
			try {
				// If opening fails, NefFile stays null with the same effect as a non-raw path.
				NefFile = new FileInputStream(new File(FilePath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			NefFile = null;
		}
	}

	public void analyze() {
		/* TIFF Header */
		int offset = 0;
		int size = 0;
		readBytes = new byte[2];
		size = readFile(readBytes, offset, 2);
		offset += size;
		// endian is still BIG here, which does not matter because both marks are symmetric: bytes
		// 0x49 0x49 give 0x4949 in either order.
		endian = copyToShort(readBytes,0x0);

		// skip the 2-byte TIFF magic number before the first IFD offset
		readBytes = new byte[4];
		// offset is 2 here, so this reads bytes 4 to 7, the offset of the first IFD.
		size = readFile(readBytes, offset + 2, 4);

		/* Main IFD Info */
		int ifdStart = copyToInt(readBytes, 0x0);
		// The loop stops on a zero next-IFD offset or after one IFD, since ifdCnt reaches
		// DirectoryEntryIfds.
		while(ifdStart != 0 && ifdCnt < DirectoryEntryIfds) {
			// 读取IFD项目之数目
			readBytes = new byte[2];
			size = readFile(readBytes, ifdStart, 2);
			byte[] num_entries = new byte[2];
			num_entries[0] = readBytes[0];
			num_entries[1] = readBytes[1];
			ifdStart += size;
			int entries = copyToShort(num_entries, 0x0);
			// An empty directory leaves DirectoryEntryCount empty, which the 0th-IFD getters treat
			// as no data.
			if (entries == 0) {
				break;
			}
			DirectoryEntryCount.add(entries);
			// 将IFD各项目读入IFD构造体中
			DirectoryEntry[ifdCnt] = new IFDInfo[DirectoryEntryCount.get(ifdCnt)];
			size = getIFDInfo( DirectoryEntry[ifdCnt], DirectoryEntryCount.get(ifdCnt), ifdStart );
			// getIFDInfo returns the bytes read, 12 per entry, so ifdStart now points at the
			// 4-byte next-IFD offset.
			ifdStart += size;

			// 读取下一个IFD位置
			readBytes = new byte[4];
			size = readFile(readBytes, ifdStart, 4);
			ifdStart = copyToInt(readBytes, 0x0);

			// 0th IFD를 읽으면 각각의 데이터의 오프셋 값을 저장하여 둔다.
			if (ifdCnt == 0) {
				// Pointers are kept only when the value fits inline; an entry whose data lies
				// elsewhere records -1 instead.
				for(int i=0; i<DirectoryEntryCount.get(ifdCnt); i++) {
					switch (DirectoryEntry[0][i].tag) {
					case IFD_TAG_ExifIfdPointer:			// Exif-IFD
						if(!DirectoryEntry[0][i].isOffset)
							offset_exif_ifd = DirectoryEntry[0][i].val_ofst;
						else
							offset_exif_ifd = -1;
						break;
					case IFD_TAG_GPSInfoIfdPointer:			// GPS-IFD
						if(!DirectoryEntry[0][i].isOffset)
							offset_gps_ifd = DirectoryEntry[0][i].val_ofst;
						else
							offset_gps_ifd = -1;
						break;
					case IFD_TAG_StripOffsets:				// thumbnail offset
						if(!DirectoryEntry[0][i].isOffset)
							offset_thumbnail_image = DirectoryEntry[0][i].val_ofst;
						else
							offset_thumbnail_image = -1;
						break;
					case IFD_TAG_StripByteCounts:			// thumbnail size in bytes
						if(!DirectoryEntry[0][i].isOffset)
							thumbnail_image_bytes = DirectoryEntry[0][i].val_ofst;
						else
							thumbnail_image_bytes = -1;
						break;
					case IFD_TAG_SubIFDs:
						// Offsets of the sub IFDs
						if(DirectoryEntry[0][i].isOffset) {
							// Two or more sub-IFD offsets do not fit in 4 bytes, so they are read
							// from the file; for count 2 at offset X that is 8 bytes at X, after
							// checking they lie inside the file. If the check fails,
							// offset_sub_ifd stays zero-filled and no sub-IFD is read.
							if (DirectoryEntry[0][i].count >= 0
									&& isInFile(DirectoryEntry[0][i].val_ofst, (long) DirectoryEntry[0][i].count * 4)) {
								offset_sub_ifd = new int[DirectoryEntry[0][i].count];
								getValueLong(offset_sub_ifd, DirectoryEntry[0][i].count, DirectoryEntry[0][i].val_ofst);
							}
						}
						else{
							// A single offset fits inline and goes into slot 0.
							offset_sub_ifd[0] = DirectoryEntry[0][i].val_ofst;
						}
						break;
					default:
						break;
					}
				}
			}
			ifdCnt++;
		}

		// EXIF IFD 정보를 읽는다.
		int exifCountSize;
		// Each sub-directory is read the same way: a 2-byte entry count at its offset, followed by
		// the entries.
		if (offset_exif_ifd != -1) {
			int ifd_exif_start = offset_exif_ifd;
			readBytes = new byte[2];
			exifCountSize = readFile(readBytes, ifd_exif_start, 2);
			ifd_exif_start += exifCountSize;
			ExifIfdCount = copyToShort(readBytes, 0x0);
			ExifIFD = new IFDInfo[ExifIfdCount];
			getIFDInfo( ExifIFD, ExifIfdCount, ifd_exif_start);
		}

		// GPS IFD 정보를 읽는다.
		int gpsCountSize;
		if (offset_gps_ifd != -1) {
			int ifd_gps_start = offset_gps_ifd;
			readBytes = new byte[2];
			gpsCountSize = readFile(readBytes, ifd_gps_start, 2);
			ifd_gps_start += gpsCountSize;
			GpsIfdCount = copyToShort(readBytes, 0x0);
			GpsIFD = new IFDInfo[GpsIfdCount];
			getIFDInfo(GpsIFD, GpsIfdCount, ifd_gps_start);
		}

		// 0-th IFD에 있는 SubIFDs 정보를 읽는다.
		int subIfd1CountSize;
		// The first sub-IFD supplies the preview JPEG location used by getLargeThumbnail.
		if(offset_sub_ifd.length > 0 && offset_sub_ifd[0] != 0) {
			int ifd_sub_start = offset_sub_ifd[0];
			readBytes = new byte[2];
			subIfd1CountSize = readFile(readBytes, ifd_sub_start, 2);
			ifd_sub_start += subIfd1CountSize;
			SubIfd1Count = copyToShort(readBytes, 0x0);
			SubIFD1 = new IFDInfo[SubIfd1Count];
			getIFDInfo( SubIFD1, SubIfd1Count, ifd_sub_start);
		}

		// Read 2nd Image Data
		int subIfd2CountSize;
		// The second sub-IFD supplies the dimensions returned by getImageWidth and getImageHiehgt.
		if(offset_sub_ifd.length > 1 && offset_sub_ifd[1] != 0) {
			int ifd_sub_start = offset_sub_ifd[1];
			readBytes = new byte[2];
			subIfd2CountSize = readFile(readBytes, ifd_sub_start, 2);
			ifd_sub_start += subIfd2CountSize;
			SubIfd2Count = copyToShort(readBytes, 0x0);
			SubIFD2 = new IFDInfo[SubIfd2Count];
			getIFDInfo( SubIFD2, SubIfd2Count, ifd_sub_start);
		}
	}

	public static boolean isRAW(String path) {
		File mFile = new File(path);
		Uri mUri = Uri.fromFile(mFile);
		// The extension comes from the URI-encoded path, and the comparison ignores case, so
		// ".nef" and ".NEF" both match.
		String mStrExt = MimeTypeMap.getFileExtensionFromUrl(mUri.getEncodedPath()).toUpperCase();
		if (mStrExt.equalsIgnoreCase("NEF") || mStrExt.equalsIgnoreCase("NRW"))
			return true;
		else
			return false;
	}

	public String getCaptureDate() {
		if (DirectoryEntryCount.size() == 0) {
			return null;
		}
		// The returned string has as many characters as the entry's count, so any terminating byte
		// included in that count stays in the string.
		byte[] data = getData(DirectoryEntry[0], DirectoryEntryCount.get(0), IFD_TAG_DateTimeOriginal);
		String captureDate = null;
		if (data != null) {
			try {
				captureDate = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace(); 
			}
			return captureDate;
		} else {
			return null;
		}
	}

	public int getImageWidth() {
		if(SubIFD2 == null)
			return 0;

		byte[] data = getData(SubIFD2, SubIfd2Count, IFD_TAG_ImageWidth);
		if (data != null) {
			// An inline SHORT comes back as 2 bytes from copyToByte and a LONG as 4, so the length
			// selects the decoder.
			return data.length == 2 ? copyToShort(data, 0x0) : copyToInt(data, 0x0);
		} else {
			return 0;
		}
	}

	public int getImageHiehgt() {
		if(SubIFD2 == null)
			return 0;

		byte[] data = getData(SubIFD2, SubIfd2Count, IFD_TAG_ImageLength);
		if (data != null) {
			return data.length == 2 ? copyToShort(data, 0x0) : copyToInt(data, 0x0);
		} else {
			return 0;
		}
	}

	public int getOrientation() {
		if (DirectoryEntryCount.size() == 0) {
			return 0;
		}
		byte[] data = getData(DirectoryEntry[0], DirectoryEntryCount.get(0),IFD_TAG_Orientation);
		if (data != null) {
			return copyToShort(data, 0x0);
		} else {
			return 0;
		}
	}
	public int getFLASH() {
		if (ExifIFD == null) {
			return 0;
		}
		byte[] data = getData(ExifIFD, ExifIfdCount, IFD_TAG_FLASH);
		if (data != null) {
			return copyToShort(data, 0x0);
		} else {
			return 0;
		}
	}
	public String getMake() {
		if (DirectoryEntryCount.size() == 0) {
			return null;
		}
		byte[] data = getData(DirectoryEntry[0], DirectoryEntryCount.get(0), IFD_TAG_Make);
		String make = null;
		if (data != null) {
			try {
				make = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return make;
		} else {
			return null;
		}
	}
	public String getModel() {
		if (DirectoryEntryCount.size() == 0) {
			return null;
		}
		byte[] data = getData(DirectoryEntry[0], DirectoryEntryCount.get(0),IFD_TAG_Model);
		String model = null;
		if (data != null) {
			try {
				model = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return model;
		} else {
			return null;
		}
	}

	public byte[] getLargeThumbnail() {
		// SubIfd1Count is 0 unless analyze read the first sub-IFD, so the loop is skipped when
		// SubIFD1 is null.
		for (int i = 0; i < SubIfd1Count; i++) {

			switch (SubIFD1[i].tag) {
			case SubIFD1_TAG_JPEGInterchangeFormat:		// preview start
				if(!SubIFD1[i].isOffset)
					offset_preview_image = SubIFD1[i].val_ofst;

				break;
			case SubIFD1_TAG_JPEGInterchangeFormatLength:	// preview size
				if(!SubIFD1[i].isOffset)
					preview_image_bytes = SubIFD1[i].val_ofst;
				break;
			default:
				break;
			}

		}
		// No image is returned when the length is 0 or the range runs past the end of the file.
		if(preview_image_bytes != 0 && isInFile(offset_preview_image, preview_image_bytes)) {
			byte[] data = new byte[preview_image_bytes];
			new SoftReference<byte[]>(data);
			readFile(data, offset_preview_image, preview_image_bytes);
			return data;
		}
		return null;
	}

	/**
	 * Returns a copy of the first entry with the tag, or null when the tag is missing or the count
	 * or total size is negative (a high count bit, or an overflowing product).
	 */
	private byte[] getData(IFDInfo[] mEntry, int mEntryCount, int tag) {
		for(int i=0; i<mEntryCount; i++) {
			if(mEntry[i].tag == tag) {
				if (mEntry[i].count < 0 || mEntry[i].total_bytes < 0) {
					return null;
				}
				byte[] data;
				if(mEntry[i].isOffset) { // 実データはオフセットのデータの場所にある
					// The buffer is sized by count and count must not exceed total_bytes, so
					// exactly count bytes are read; for a 3-count SHORT that is 3 of the 6 bytes
					// at the offset.
					if (mEntry[i].count > mEntry[i].total_bytes
							|| !isInFile(mEntry[i].val_ofst, mEntry[i].total_bytes)) {
						return null;
					}
					data = new byte[mEntry[i].count];
					readFile(data, mEntry[i].val_ofst, Math.min(mEntry[i].total_bytes, data.length));
				}
				else {	// val_ofst 항목에 데이터가 있음
					// Inline values are unpacked from the 4-byte val_ofst field into total_bytes
					// bytes.
					data = copyToByte(mEntry[i].val_ofst, mEntry[i].total_bytes);
				}
				return data;
			}
		}
		return null;
	}
	
	private boolean isInFile(int offset, long length) {
		// The sum is done in long so that a large offset plus a length cannot wrap to a negative
		// int and pass the check.
		long fileLength = new File(FilePath).length();
		return offset >= 0 && length >= 0 && (long) offset + length <= fileLength;
	}

	/**
	 * The inverse of the inline branch of getData: it packs data back into val_ofst and refuses
	 * entries whose data lies at a file offset.
	 */
	private boolean setData(IFDInfo[] mEntry, int mEntryCount, int tag, byte[] data) {
		for(int i=0; i<mEntryCount; i++) {
			if(mEntry[i].tag == tag) {
				if(mEntry[i].isOffset) {	// 実データはオフセットのデータの場所にある（書き込み不可能）
					return false;
				}
				else {	// val_ofst 항목에 데이터가 있음
					mEntry[i].val_ofst = copyFromByte(mEntry[i].total_bytes, data);
					return true;
				}
			}
		}
		return false;
	}

	private int copyToShort(byte[] src, int offset)  {
		int ret;
		if (endian == Endian.BIG) {
			ret = ((src[offset+0] & 0xFF) << 8 ) |
					(src[offset+1] & 0xFF);
		}
		else {
			ret = (src[offset+0] & 0xFF) | 
					((src[offset+1] & 0xFF) << 8 );
		}
		return ret;
	}

	private int copyToInt(byte[] buf, int offset) {
		int ret;
		if (endian == Endian.BIG) {
			ret = (((buf[offset+0] & 0xFF) << 24 ) |
					((buf[offset+1] & 0xFF) << 16 ) |
					((buf[offset+2] & 0xFF) << 8 ) |
					(buf[offset+3]&0xFF));
		}
		else {
			ret = ((buf[offset+0] & 0xFF) |
					((buf[offset+1] & 0xFF) << 8 ) |
					((buf[offset+2] & 0xFF) << 16 ) |
					((buf[offset+3] & 0xFF) <<24) );
		}
		return ret;
	}
	
	/**
	 * Splits a packed 4-byte field into bytes in file order: big-endian 0x12345678 with 2 bytes
	 * gives 0x12, 0x34, and little-endian gives 0x78, 0x56.
	 */
	private byte[] copyToByte(int mData, int mData_num) {
		byte[] ret = new byte[mData_num];
		for(int i=0; i < mData_num; i++) {
			int offset;
			if (endian == Endian.BIG) {
				offset = 24 - (8 * i);
			}
			else {
				offset = 8 * i;		
			}
			// The trailing mask keeps only 8 bits after the arithmetic shift, so a top byte such
			// as 0x80 comes out as 0x80 and is not sign-extended.
			ret[i] = (byte)((mData & (0xFF << offset)) >> offset & 0xFF);
		}
		return ret;
	}
	
	/**
	 * Packs bytes into an int at the same byte positions that copyToByte reads them from.
	 */
	private int copyFromByte(int copy_data_num, byte[] copy_src) {
		int ret = 0;
		for(int i=0; i < copy_data_num; i++) {
			int offset;
			if (endian == Endian.BIG) {
				offset = 24 - (8 * i);
			}
			else {
				offset = 8 * i;		
			}
			ret |= (copy_src[i] << offset);
		}
		return ret;
	}

	private int getIFDInfo( IFDInfo[] ifd, int entryCount, int mStart ) {
		int entry_size = idf_info_size * entryCount;
		// オフセット＋IFDエントリ数＋IFDデータ、展開
		byte[] mData = new byte[entry_size];
		// Every entry is read in one block of 12 times entryCount bytes and then decoded field by
		// field.
		int bytesRead = readFile(mData, mStart, entry_size);
		int tag_offset = 0;
		for(int i=0; i<entryCount; i++) {
			ifd[i] = new IFDInfo();
			// タグ
			ifd[i].tag = copyToShort(mData, tag_offset);
			tag_offset += 2;
			// データタイプ
			ifd[i].type = copyToShort(mData, tag_offset);
			tag_offset += 2;
			// データ数
			ifd[i].count = copyToInt(mData, tag_offset);
			tag_offset += 4;
			// 値
			ifd[i].val_ofst = copyToInt(mData, tag_offset);
			tag_offset += 4;

			setIFDValueField( ifd[i] );
		}

		// Callers add this count to the start offset to reach the next-IFD offset that follows the
		// entries.
		return bytesRead;
	}

	private void setIFDValueField( IFDInfo ifd ) {
		int data_size;
		switch (ifd.type) {
		case IFD_TYPE_BYTE:
			data_size = 1;
			break;
		case IFD_TYPE_ASCII:
			data_size = 1;
			break;
		case IFD_TYPE_SHORT:
			data_size = 2;
			break;
		case IFD_TYPE_LONG:
			data_size = 4;
			break;
		case IFD_TYPE_RATIONAL:
			data_size = 8;
			break;
		case IFD_TYPE_UNDEFINED:
			data_size = 1;
			break;
		case IFD_TYPE_SLONG:
			data_size = 4;
			break;
		case IFD_TYPE_SRATIONAL:
			data_size = 8;
			break;
		default:
			data_size = 0;
		}
		// Example: RATIONAL with count 1 gives 8 bytes and so an offset; SHORT with count 2 gives
		// 4 bytes and so an inline value. An unknown type gives size 0 and is treated as inline.
		ifd.total_bytes = data_size*ifd.count;
		if (ifd.total_bytes <= 4) {
			ifd.isOffset = false;
		}else {
		ifd.isOffset =  true;
		}
		
	}

	private void getValueByte(byte[] data, int mLen, int ofst) {
		readFile(data, ofst, mLen);
	}

	// type=3 (SHORT)
	private void getValueShort(int[] data, int mLen, int ofst) {
		// Reads mLen 2-byte values in one block and decodes each in the file's byte order.
		byte[] mData = new byte[mLen*2];
		readFile(mData, ofst, mLen*2);
		int mCnt = 0;
		for(int i=0; i<mLen; i++)
		{
			data[i] = copyToShort(mData, mCnt);
			mCnt += 2;
		}
	}	

	// type=4 (LONG)
	private void getValueLong(int[] data, int mLen, int ofst) {
		byte[] mData = new byte[mLen*4];
		readFile(mData, ofst, mLen*4);
		int mCnt = 0;
		for(int i=0; i<mLen; i++)
		{
			data[i] = copyToInt(mData, mCnt);
			mCnt += 4;
		}
	}

	// type=5 (RATIONAL)
	private void getValueRational(float[] data, int mLen, int ofst) {
		byte[] mData = new byte[mLen*8];
		readFile(mData, ofst, mLen*8);
		int mCnt = 0;
		for(int i=0; i<mLen; i++)
		{
			int numerator = copyToInt(mData, mCnt);
			mCnt += 4;
			// The numerator is stored as a float first, so the division is done in floating point:
			// 72/1 gives 72.0, and a zero denominator gives Infinity or NaN instead of throwing.
			data[i]= numerator;
			int denominator = copyToInt(mData, mCnt);
			mCnt += 4;
			data[i] = data[i]/denominator;
		}
	}

	private int readFile(byte[] buf, int offset,  int bytesToRead) {
		// -1 signals no stream; callers' buffers then keep their zero contents.
		if (NefFile == null)
			return -1;
		else {
			// Because each read closes the stream and sets the pointer to Integer.MAX_VALUE, every
			// read after the first takes this branch and reopens the file at offset.
			if (offset < current_file_pointer) {    // seeking backwards or after a read: reopen the stream
				try {
					NefFile.close();
					NefFile = new FileInputStream(new File(FilePath));
					NefFile.skip(offset);
					current_file_pointer = offset;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return -1;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					// Only the first read comes here, skipping forward from the current position.
					NefFile.skip(offset - current_file_pointer);
					current_file_pointer = offset;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			int bytesRead = -1;
			try {
				bytesRead = NefFile.read(buf, 0, bytesToRead);
				// The stream is closed after each read, so no file handle outlives the analyzer's reads.
				NefFile.close();
				current_file_pointer = Integer.MAX_VALUE;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bytesRead;
		}
	}
}
