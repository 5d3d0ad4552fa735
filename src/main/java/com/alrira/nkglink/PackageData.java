/*
 * Reusable packet buffer with a position, length and leading flag; reset() clears all three and
 * zeroes the buffer.
 */
package com.alrira.nkglink;

import java.util.Arrays;

public class PackageData {
	int nowDataPos;    	//有效資料的開始位置，相對於dataBuf
	int packetLength;   //包長度，資料存放在dataBuf的[nowDataPos, nowDataPos + packetLength - 1]之間
	boolean haveLeading;
	byte[] dataBuf;		// 存放有效資料的資料區
	
	public PackageData(int dataBufSize){
		if (dataBufSize > 0) {
			dataBuf = new byte[dataBufSize];
		}
		else {
			// Sizes of zero or less fall back to 1024 bytes.
			dataBuf = new byte[1024];
		}
	}
	public void reset(){
		nowDataPos = 0;    	
		packetLength = 0;   
		haveLeading = false;
		Arrays.fill(dataBuf,(byte)0); 
	}
}
