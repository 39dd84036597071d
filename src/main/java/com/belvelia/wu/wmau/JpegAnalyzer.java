/*
 * Extracts the second image listed in a JPEG's Multi-Picture (MP) data as the large thumbnail. It
 * walks the leading segments in a fixed order: SOI, two APP1 segments skipped by their lengths,
 * then APP2 with the MP header. The header's byte-order word sets little_endian, and its IFD is
 * scanned for the MP entry tag. The second 16-byte entry in that tag's data gives the image size
 * and offset, counted from the header start. Any mismatch or out-of-range value closes the stream
 * and returns null.
 */
package com.belvelia.wu.wmau;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.SoftReference;

public class JpegAnalyzer extends InputFileStreamUtil{
	public static final int	JpegAnalyzer_Success = 0;
	public static final int	JpegAnalyzer_InvalidFormat = -1;
	public static final int	JpegAnalyzer_NotJpegFile = -2;
	public static final int	JpegAnalyzer_InvalidParam = -3;
	public static final int	JpegAnalyzer_FileError = -4;

	private static final int Marker_len = 2;
	private static final int Length_len = 2;

	private static final int MP1_ValueArea_len = 16;

	private static final int APP2_EndianInfo_len = 4;
	private static final int APP2_FormatCode_len = 4;
	private static final int APP2_IFDOffset_len = 4;
	private static final int APP2_IFDCount_len = 2;

	private static final int MP2_ImageType_len = 4;
	private static final int MP2_ImageSize_len = 4;
	private static final int MP2_ImageOffset_len = 4;
	private static final int MP2_Image1No_len = 2;
	private static final int MP2_Image2No_len = 2;

	private static final int JpegMarker_SOI = 0xffd8;
	private static final int JpegMarker_APP1 = 0xffe1;
	private static final int JpegMarker_APP2 = 0xffe2;

	private static final int MPIFD_Tag_Version	=0xb000;
	private static final int MPIFD_Tag_ImageCount	=0xb001;
	private static final int MPIFD_Tag_MPEntry	=0xb002;

	/**
	 * These are static, so all instances share them and the constructor resets them; values from
	 * one call stay visible until the next call or construction.
	 */
	private static int offset_mp_format = -1;
	private static int offset_large_thumbnail = -1;
	private static int length_large_thumbnail = 0;
	
	public JpegAnalyzer() {
		offset_mp_format = -1;
		offset_large_thumbnail = -1;
		length_large_thumbnail = 0;
	}

	public byte[] GetJpegLargeThumbnail(String filepath) {
		File file;
		byte[] lbuf = null;
		byte[] mbuf = null;
		int lbuf_pointer = 0;

		if(filepath == null)
			return null;

		file = new File(filepath);
		if(file.exists() == false)
			return null;

		String extension = FolderManager.getExtensionFromPath(filepath); 
		extension = extension.toUpperCase();
		if(!extension.equals("JPEG") && !extension.equals("JPG")) {
			return null;
		}

		FileInputStream infile = createFileInputStream(filepath);
		if(infile == null)
			return null;

		//------SOI------
		lbuf = new byte[2];
		lbuf_pointer += readFile(infile, lbuf, lbuf_pointer, lbuf.length);
		if(copyToShort(lbuf, 0) != JpegMarker_SOI) {
			closeFileInputStream(infile, filepath);
			return null;
		}

		//------APP1 Marker------
		lbuf = new byte[2];
		lbuf_pointer += readFile(infile, lbuf, lbuf_pointer, lbuf.length);
		if(copyToShort(lbuf, 0) != JpegMarker_APP1) {
			closeFileInputStream(infile, filepath);
			return null;
		}

		//------APP1 Length Area------
		lbuf = new byte[2];
		lbuf_pointer += readFile(infile, lbuf, lbuf_pointer, lbuf.length);
		int length_app1 = copyToShort(lbuf, 0);
		
		// A segment length counts its own two length bytes, so a length of 256 jumps 254 bytes
		// past the length field to the next marker.
		lbuf_pointer += length_app1 - 2;	//-2: due to Length Area

		//------APP1 Marker------
		lbuf = new byte[2];
		lbuf_pointer += readFile(infile, lbuf, lbuf_pointer, lbuf.length);
		if(copyToShort(lbuf, 0) != JpegMarker_APP1) {
			closeFileInputStream(infile, filepath);
			return null;
		}

		//------APP1 Length Area------
		lbuf = new byte[2];
		lbuf_pointer += readFile(infile, lbuf, lbuf_pointer, lbuf.length);
		length_app1 = copyToShort(lbuf, 0);
		
		lbuf_pointer += length_app1 - 2;	//-2: due to Length Area
		
		//------APP2 Marker------
		lbuf = new byte[2];
		lbuf_pointer += readFile(infile, lbuf, lbuf_pointer, lbuf.length);
		if(copyToShort(lbuf, 0) != JpegMarker_APP2) {
			closeFileInputStream(infile, filepath);
			return null;
		}

		//------APP2 Length Area------
		lbuf = new byte[2];
		lbuf_pointer += readFile(infile, lbuf, lbuf_pointer, lbuf.length);
		int length_app2 = copyToShort(lbuf, 0);
		
		//------APP2 Endian Area------
		//The 4 bytes are the "MPF\0" identifier; the byte order follows in the MP header.
		lbuf_pointer += APP2_EndianInfo_len;

		//app2 mp format offset was set...
		offset_mp_format = lbuf_pointer;

		//Format Code Area: the MP header's byte order, "II" for little-endian
		lbuf = new byte[APP2_FormatCode_len];
		readFile(infile, lbuf, lbuf_pointer, lbuf.length);
		// The first two of the four bytes decide the byte order for every later multi-byte read,
		// including the IFD offset that comes next.
		little_endian = (copyToShort(lbuf, 0) == ExifAnalyzer.Endian.LITTLE);
		lbuf_pointer += APP2_FormatCode_len;

		//Relative offset of IFD0
		lbuf = new byte[APP2_IFDOffset_len];
		readFile(infile, lbuf, lbuf_pointer, lbuf.length);

		//Seek to index IFD0 from "MP_Format"
		lbuf_pointer = offset_mp_format + copyToInt(lbuf, 0);

		//Number of Data Field in IFD0;
		lbuf = new byte[APP2_IFDCount_len];
		// The IFD offset is relative to the MP header start. E.g. a header at file offset 40 with
		// an IFD offset of 8 puts this entry count at 48.
		lbuf_pointer += readFile(infile, lbuf, lbuf_pointer, lbuf.length);

		//for read IFD0 entry
		int total_entry = copyToShort(lbuf, 0);

		//IFD0 structure
		IFDInfo[] ifd_info_ifd0 = new IFDInfo[total_entry];

		//Get All entries in IFD0
		lbuf_pointer += getIFDInfo(infile, ifd_info_ifd0, total_entry, lbuf_pointer);

		boolean found_mpentry_tag = false;
		int c;
		//Get offset to entry of MP_entry_tag
		for (c = 0; c < total_entry ; c++) {
			if (ifd_info_ifd0[c].tag == MPIFD_Tag_MPEntry) {
				// val_ofst is also relative to the MP header, and the data must lie after the IFD
				// just read, because readFile only moves forward.
				lbuf_pointer = offset_mp_format + ifd_info_ifd0[c].val_ofst;
				found_mpentry_tag = true;
				break;
			}
		}

		if (found_mpentry_tag == false){
			closeFileInputStream(infile, filepath);
			return null;
		}

		// 28 bytes: the whole first 16-byte entry plus the second entry's type, size and offset
		// words, which is everything read below. Totals larger than the file are refused before
		// the buffer is allocated.
		int min_mpentry_len = MP1_ValueArea_len + MP2_ImageType_len + MP2_ImageSize_len + MP2_ImageOffset_len;
		if (ifd_info_ifd0[c].total_bytes < min_mpentry_len
				|| ifd_info_ifd0[c].total_bytes > file.length()) {
			closeFileInputStream(infile, filepath);
			return null;
		}

		lbuf = new byte[ifd_info_ifd0[c].total_bytes];
		readFile(infile, lbuf, lbuf_pointer, ifd_info_ifd0[c].total_bytes);

		//Skip Image0 entry
		lbuf_pointer = 0;

		// The first entry is passed over: 4+4+4+2+2 = 16 bytes. The second entry's type then adds
		// 4, so its size is read at byte 20 and its offset at byte 24.
		lbuf_pointer += MP2_ImageType_len;
		lbuf_pointer += MP2_ImageSize_len;
		lbuf_pointer += MP2_ImageOffset_len;
		lbuf_pointer += MP2_Image1No_len;
		lbuf_pointer += MP2_Image2No_len;

		//Image1 attribute infomation
		lbuf_pointer += MP2_ImageType_len;

		//The size of image data
		length_large_thumbnail = copyToInt(lbuf, lbuf_pointer);
		lbuf_pointer += MP2_ImageSize_len;
		
		//offset to large thumbnail
		offset_large_thumbnail = offset_mp_format;
		offset_large_thumbnail += copyToInt(lbuf, lbuf_pointer);

		// The sum is taken as a long, so a large offset plus length cannot wrap to a small int and
		// slip past the file-size check.
		if (length_large_thumbnail <= 0
				|| offset_large_thumbnail < 0
				|| (long) offset_large_thumbnail + (long) length_large_thumbnail > file.length()) {
			closeFileInputStream(infile, filepath);
			return null;
		}

		mbuf = new byte[length_large_thumbnail];
		new SoftReference<byte[]>(mbuf);

		// The image must start after the MP entry data read above, for the same forward-only
		// reason.
		readFile(infile, mbuf, offset_large_thumbnail, length_large_thumbnail);

		closeFileInputStream(infile, filepath);
		return mbuf;
	}

}
