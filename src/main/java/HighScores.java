/*
 * Keeps a ten-entry high-score table in static parallel arrays, starting from built-in defaults
 * that a stored copy replaces when the constructor loads it. Each record holds up to eight name
 * bytes, then the score as five decimal digit bytes at offsets 8 to 12. qualifiesForScore checks a
 * score against the lowest entry, addScore inserts it in order, and saveScores writes the whole
 * table back.
 */
import javax.microedition.rms.RecordStore;

public final class HighScores {
	
	// Saved score vars
	private String		recordName		= "FlippyS60.N";
	
	public static String[]		names			= new String[] { "Flippy", "Lifty", "Shifty", "Flaky", "Sniffles", "Petunia", "Nutty", "The Mole", "Pop", "Splendid" };
	
	public static String[]		scores			= new String[] { "100", "90", "80", "70", "60", "50", "40", "30", "20", "10"};
	
	public HighScores() {
				
		loadScores();
	}
	
	/**
	 * Returns false and keeps the defaults when the store is absent; records are read only when
	 * their count equals the table size, with record ids starting at 1.
	 */
	private boolean loadScores() {
	
		RecordStore rs = null;
		
		try {
			rs = RecordStore.openRecordStore(recordName, false);
			
		} catch (Exception e) {			
			return false;
		}
		
		int numRecords;
		
		try {
			numRecords = rs.getNumRecords();
			
		} catch (Exception e) {
			return false;
		}
			
		byte[] fetchBuffer = new byte[14];
		
		// If there are, read into game
		
		if (numRecords == scores.length) {

			try {
				for (int i = 0; i < numRecords; i++) {
									
					rs.getRecord(i + 1, fetchBuffer, 0);

					names[i] = "";
					
					// Bytes below 31, such as zero padding, are left out of the name.
					for (int c = 0; c < 8; c++) 
						
					if (fetchBuffer[c] >= 31) names[i] += (char) (fetchBuffer[c]);
					
					// The five digit bytes are joined as text and parsed: 0, 0, 1, 2, 0 gives
					// "00120" and so 120.
					scores[i] = "" +	 Integer.parseInt(

							"" + fetchBuffer[8] + fetchBuffer[9] + fetchBuffer[10] + fetchBuffer[11] + fetchBuffer[12]
					);
				}
				
			} catch (Exception e) {

				return false;
				
			}
		}

		try {
			rs.closeRecordStore();
			
		} catch (Exception e) {			
			return false;
			
		}
		
		return true;
	}
	
	/**
	 * Deleting first means the store is recreated empty, so records are normally added rather than
	 * overwritten.
	 */
	public final boolean saveScores() {
			
		try {
			
			RecordStore.deleteRecordStore(recordName);
			
		} catch (Exception e) {}
		
		RecordStore rs = null;
		
		try {
			
			rs = RecordStore.openRecordStore(recordName, true);
			
		} catch (Exception e) {

			return false;
		}
		
		byte[][] writeBuffer = new byte[scores.length][13];
		
		for (int i = 0; i < scores.length; i++) {
			
			// Name characters fill bytes from 0 upward, and a shorter name leaves zero bytes; the
			// score is split into five digits by repeated division, so 12345 becomes 1, 2, 3, 4,
			// 5.
			int score = Integer.parseInt(scores[i]);
			
			// Generate a byte[] for each record
			
			for (int c = 0; c < names[i].length(); c++) 
				writeBuffer[i][c] = (byte) names[i].charAt(c);
			
			// Split number
			
			writeBuffer[i][8] = (byte) (score / 10000);
			
			score %= 10000;
			
			writeBuffer[i][9] = (byte) (score / 1000);
			
			score %= 1000;
			
			writeBuffer[i][10] = (byte) (score / 100);
			
			score %= 100;
			
			writeBuffer[i][11] = (byte) (score / 10);
			
			score %= 10;
			
			writeBuffer[i][12] = (byte) score;
		}
		
		int numRecords;
		
		try {
			numRecords = rs.getNumRecords();
			
		} catch (Exception e) {
			return false;
			
		}
		
		// If there's records, 
		// write into the existing records
		
		if (numRecords != 0) {

			try {
				for (int i = 0; i < writeBuffer.length; i++) {
										
					rs.setRecord(i + 1, writeBuffer[i], 0, writeBuffer[i].length) ;
					
				}
			} catch (Exception e) {

				return false;
			}
			
		}
		
		// If NOT, create new records
		else {
			
			try {
				for (int i = 0; i < writeBuffer.length; i++) {
										
					rs.addRecord(writeBuffer[i], 0, writeBuffer[i].length);
					
				}
			} catch (Exception e) {

				return false;
			}
		}

		try {
			rs.closeRecordStore();
			
		} catch (Exception e) {			
			
			return false;
		}

		return true;
	}
	
	/**
	 * The last entry is the lowest once addScore has sorted the table, and an equal score
	 * qualifies.
	 */
	public static boolean qualifiesForScore(int currScore) {
		
		if (currScore >= Integer.parseInt(scores[scores.length - 1])) {
			
			return true;
		}
		
		return false;
	}

	/**
	 * Overwrites the last entry, then sorts descending, swapping names along with scores. For
	 * example, adding 55 to the defaults drops 10 and places 55 at index 5, between 60 and 50.
	 */
	public static void addScore(String name, int score) {
		
		// Replace lowest score
		scores[scores.length - 1] = "" + score;
		
		names[scores.length - 1] = "" + name;
		
		// Basic sort score posts
		
		for (int i = 0; i < scores.length; i++) {
			
			for (int j = i + 1; j < scores.length; j++) {
				
				if (Integer.parseInt(scores[i]) < Integer.parseInt(scores[j])) {
					
					String temp = scores[i];
					
					scores[i] = scores[j];
					
					scores[j] = temp;
					
					temp = names[i];
					
					names[i] = names[j];
					
					names[j] = temp;
				}
			}
		}
	}
	
}
