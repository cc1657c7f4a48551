/*
 * Pairs a numeric id with the converted file name it records.
 */
package roman10.media.converter;

public class ConvertedHistoryRecord {
	public int id;
	public String convertedName;
	
	public ConvertedHistoryRecord(int pId, String pConName) {
		id = pId;
		convertedName = pConName;
	}
}
