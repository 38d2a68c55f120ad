/*
 * Holds a data type and a file path, each read and set through same-named overloaded methods; both
 * start empty.
 */
package org.renmelix.pocketpm2p5sensor.datamodel;

// モデルクラス
public class SendData {
	private String dataType = "";
	private String filePath = "";

	public String DataType() {
		return this.dataType;
	}
	
	public void DataType(String val) {
		this.dataType = val;
	}
	
	public String FilePath() {
		return this.filePath;
	}
	public void FilePath(String val) {
		this.filePath = val;
	}
	
}
