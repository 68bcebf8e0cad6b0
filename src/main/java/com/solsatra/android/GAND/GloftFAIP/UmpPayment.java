/*
 * Runs an in-app purchase over HTTP and SMS in one of two billing modes, "ump_2d" or
 * "shenzhoufu_2d", with all state held in static fields. checkAvailable must run first: it reads
 * app properties for content IDs and the game code, the semicolon-separated IAP_profiles resource
 * for URLs and tier prices, and the IAP_texts table. init then copies URLs out of the profile and
 * picks the billing mode from a record store. sendRequest signs and sends a purchase request, and
 * the caller then polls pollState, which moves through the purchase, SMS send, SMS check and
 * billing check stages and returns a state code for each. The pending transaction ID is kept in a
 * record store so that a restart can resume the billing check.
 */
package com.solsatra.android.GAND.GloftFAIP;

import app.game.GameActivity;
import app.base.RecordStore;
import app.address.MessageConnection;
import com.solsatra.android.wrapper.AppUtils;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.Vector;

public class UmpPayment {
	/**
	 * Units of virtual currency per price unit, set by init and scaled by getVirtualCurrency; both
	 * stay -1 until init runs.
	 */
	static long cashRate = -1L;
	static long coinRate = -1L;
	private static GameActivity platform = null;
	/**
	 * 1 while a purchase or billing-check request is out and pollState has not yet consumed its
	 * response, 0 otherwise.
	 */
	private static int txState = 0;
	/**
	 * 1 from the moment startSmsStep launches its thread until pollState sees shenzhoufuResponded.
	 */
	private static int shenzhoufuState = 0;
	/**
	 * Counts billing checks; pollState gives up with state 3 once it exceeds 4.
	 */
	private static int retryCount = 0;
	private static String profilePath = "/IAP_profiles";
	private static String textsPath = "/IAP_texts";
	/**
	 * Fields of the profile's first line; index 5 is the currency label, 6 the money code, 7 to 12
	 * the SMS and check URLs, and 13 onward the per-tier prices.
	 */
	private static String[] profileValues = null; 
	private static String[][] textTable = null; 
	/**
	 * Percent factors for tiers 1 to 6, applied when tierPrices is built.
	 */
	private static final int[] tierMultipliers = new int[]{100, 110, 120, 130, 140, 150}; 
	/**
	 * Tier values computed by loadProfileConfiguration as decimal strings and read back by
	 * getVirtualCurrency.
	 */
	private static String[] tierPrices = new String[6]; 
	private static char decimalSeparator = '.'; 
	/**
	 * Names of four record stores; each store holds a single value in record 1.
	 */
	private static final String[] rmsKeys = new String[]{"rmsPackageId", "rmsItemType", "rmsBillingType", "rmsTransactionId"}; 
	private static boolean initialized = false; 
	private static boolean umpDone = false; 
	private static boolean umpConfirmed = false; 
	private static boolean shenzhoufuSent = false; 
	private static boolean shenzhoufuConfirmed = false; 
	private static boolean shenzhoufuResponded = false; 
	private static boolean billingChecked = false; 
	private static String gameCode = null; 
	private static String moneyCode = null; 
	private static String ggiId = null; 
	private static String gliveId = null; 
	private static String imei = null; 
	private static String umpVersion = null; 
	private static String downloadCode = null; 
	private static String channel = null; 
	private static String userAgent = null; 
	private static String cardNumber = null; 
	private static String cardPassword = null; 
	private static String cardAmount = null; 
	private static String cardType = null; 
	private static String smsUrl = null; 
	private static String smsCheckUrl = null; 
	private static String umpPurchaseUrl = null; 
	private static String umpCheckUrl = null; 
	private static String shenzhoufuPurchaseUrl = null; 
	private static String shenzhoufuCheckUrl = null; 
	private static String transactionId = null; 
	private static String responseSignature = null; 
	private static String responseCode = null; 
	private static String[] contentTypes = new String[]{"Cash", "Coin"}; 
	/**
	 * Parallel to pricePoints: cash entries come first, then coin entries, and duplicate IDs are
	 * removed from both vectors.
	 */
	private static Vector validContentIds = null; 
	private static Vector pricePoints = null; 
	private static boolean shenzhoufuEnabled = false; 
	private static String billingMode = null; 
	/**
	 * Number of tiers scanned per content type; a short profile forces this back to 4.
	 */
	public static int tierCount = 4; 
	private static int cashItemCount = 0; 
	private static int coinItemCount = 0; 
	/**
	 * 0 means success and -100 means a request is in flight; any other value is a failure code
	 * taken from a server response or set locally.
	 */
	private static int errorCode = 0; 
	/**
	 * Replaced on every request, so the response handlers always read the most recent connection.
	 */
	private static EventUploader httpConnection = null; 
	private static MessageConnection profileStore = null; 
	private static boolean pendingFlag = false; 
	private static boolean responseFlag = false; 

	public UmpPayment() {
	}

	/**
	 * Returns "" when the content ID is not valid; otherwise returns the profile price followed by
	 * the currency label.
	 */
	public static String getPrice(int itemIndex, String itemType) {
		String price = "";
		if (!isValidContentId(itemIndex, itemType)) {
			log("PayUMPSMS.getPrice: IAP-ContentID-" + itemType + "-" + itemIndex + " missing in JAD");
		} else {
			price = getItemLabel(itemIndex);
		}

		return price;
	}

	/**
	 * itemIndex is used as a zero-based position, with cashItemCount added for Coin because coin
	 * entries follow the cash entries. For example, with 3 cash items, Coin item 1 reads element
	 * 4. The value returned is the tier number stored for that entry.
	 */
	public static int getPricePoint(int itemIndex, String itemType) {
		log("PayUMPSMS.getPricePoint: itemIndex" + itemIndex + ", itemType " + itemType);
		int index = itemIndex;
		if (itemType.equals("Coin")) {
			index += cashItemCount;
		}

		int pricePoint;
		if (index >= pricePoints.size()) {
			log("PayUMPSMS.getPricePoint: invalid index. Return pricepoint = -1");
			pricePoint = -1;
		} else {
			pricePoint = ((Integer)pricePoints.elementAt(index)).intValue();
		}

		return pricePoint;
	}

	/**
	 * A missing property comes back from getProperty as "", so it is invalid. An ID also fails if
	 * parseJadFields dropped it as a duplicate.
	 */
	private static boolean isValidContentId(int itemIndex, String itemType) {
		boolean valid = false;
		String contentId = getProperty("IAP-ContentID-" + itemType + "-" + itemIndex);

		if (!contentId.equals("") && validContentIds.contains(contentId)) {
			valid = true;
		}

		log("PayUMPSMS.isValidContentID: IAP-ContentID-" + itemType + "-" + itemIndex + ": " + contentId + (valid ? " - Valid" : " - Invalid"));
		return valid;
	}

	/**
	 * Builds an underscore-joined string of the purchase fields, ending in a fixed provider tag,
	 * and MD5-signs it. It sends the request only if signing worked and the game code and content
	 * ID are present; otherwise errorCode holds -11, -5 or -2.
	 */
	private static void startUmpTransaction(int itemIndex, String itemType) {
		log("PayUMPSMS.startUMPTransactionForID:" + itemIndex + "|" + itemType);
		// Clears the stage flags so that pollState starts again from the purchase stage.
		resetFlow();
		errorCode = -100;
		String timestamp = Long.toString(GLLib.getTimestamp());
		String contentId = getProperty("IAP-ContentID-" + itemType + "-" + itemIndex);
		// Item 1 maps to profile field 13, item 2 to field 14, and so on.
		String price = profileValues[itemIndex - 1 + 13];
		StringBuffer signData = new StringBuffer();
		signData.append(gameCode).append("_").append(price).append("_").append(moneyCode).append("_").append(contentId).append("_").append(ggiId).append("_").append(gliveId).append("_").append(imei).append("_").append(umpVersion).append("_").append(timestamp).append("_").append(downloadCode).append("_").append("UMPGAMELOFT");
		String signature = md5Sign(signData.toString());
		if (signature != null) {
			if (!isNotEmpty(gameCode)) {
				errorCode = -5;
			} else if (!isNotEmpty(contentId)) {
				errorCode = -2;
			} else {
				sendUmpRequest(contentId, price, timestamp, signature);
				rmsSave(rmsKeys[0], String.valueOf(itemIndex));
				rmsSave(rmsKeys[1], itemType);
				// txState 1 with umpDone false makes pollState wait for the purchase response.
				txState = 1;
				umpDone = false;
			}
		}

	}

	/**
	 * Works like startUmpTransaction, but the card number, password and amount also go into the
	 * signature and the request, and all three must be non-empty or errorCode becomes -5.
	 */
	private static void startShenzhoufuTransaction(int itemIndex, String itemType) {
		log("PayUMPSMS.startShenzhoufuTransactionForID:" + itemIndex + "|" + itemType);
		resetFlow();
		errorCode = -100;
		String timestamp = Long.toString(GLLib.getTimestamp());
		String contentId = getProperty("IAP-ContentID-" + itemType + "-" + itemIndex);
		String price = profileValues[itemIndex - 1 + 13];
		StringBuffer signData = new StringBuffer();
		signData.append(gameCode).append("_").append(price).append("_").append(moneyCode).append("_").append(contentId).append("_").append(ggiId).append("_").append(gliveId).append("_").append(imei).append("_").append(cardNumber).append("_").append(cardPassword).append("_").append(cardAmount).append("_").append(timestamp).append("_").append(downloadCode).append("_").append("SHENZHOUFUGAMELOFT");
		String signature = md5Sign(signData.toString());
		if (signature != null) {
			if (!isNotEmpty(gameCode) || !isNotEmpty(cardNumber) || !isNotEmpty(cardPassword) || !isNotEmpty(cardAmount)) {
				errorCode = -5;
			} else if (!isNotEmpty(contentId)) {
				errorCode = -2;
			} else {
				sendShenzhoufuRequest(contentId, price, timestamp, signature);
				rmsSave(rmsKeys[0], String.valueOf(itemIndex));
				rmsSave(rmsKeys[1], itemType);
				txState = 1;
				umpDone = false;
			}
		}

	}

	/**
	 * The owner class is ignored; only the path is used.
	 */
	public static final InputStream openResource(Class owner, String path) {
		return AppUtils.getResourceAsStream(path);
	}

	/**
	 * profileValues must already be loaded by checkAvailable. If Shenzhoufu is disabled the mode
	 * is forced to "ump_2d"; if it is enabled and no mode is stored, pollState returns 5 until one
	 * is stored.
	 */
	public static void init(long cashValue, long coinValue) {
		log("PayUMPSMS.init: start");
		cashRate = cashValue;
		coinRate = coinValue;
		setPlatform(GameActivity.instance);
		imei = getImei();
		moneyCode = profileValues[6];
		shenzhoufuPurchaseUrl = profileValues[11];
		shenzhoufuCheckUrl = profileValues[12];
		smsUrl = profileValues[7];
		smsCheckUrl = profileValues[8];
		umpPurchaseUrl = profileValues[9];
		umpCheckUrl = profileValues[10];
		billingMode = getStoredBillingType();
		if (!shenzhoufuEnabled) {
			billingMode = "ump_2d";
		}

		initialized = true;
	}

	private static void setPlatform(GameActivity activity) {
		log("PayUMPSMS:initialize: start");
		platform = activity;
		errorCode = 0;
	}

	/**
	 * Each request gets a new uploader, and the parameters are sent after a "?"; the post argument
	 * does not change how the request is sent.
	 */
	private static void connectHttp(String url, String params, boolean post) {
		httpConnection = new EventUploader();
		log("PayUMPSMS.performConnectHTTP Get: " + url + params);
		httpConnection.connect(url, "?" + params);
	}

	private static void sendUmpRequest(String contentId, String price, String timestamp, String signature) {
		StringBuffer params = new StringBuffer();
		params.append("game=").append(gameCode).append("&content=").append(contentId).append("&price=").append(price).append("&money=").append(moneyCode).append("&ggi=").append(ggiId).append("&gliveid=").append(gliveId).append("&imei=").append(imei).append("&umpversion=").append(umpVersion).append("&timestamp=").append(timestamp).append("&d=").append(downloadCode).append("&channel=").append(channel).append("&ua=").append(userAgent).append("&sign=").append(signature);
		sendGet(umpPurchaseUrl, params.toString());
	}

	/**
	 * Only the first line is used. Each field is read up to its ';', and reading stops after 19
	 * fields or at the end of the line.
	 */
	private static boolean loadProfileConfiguration(String[] lines) {
		boolean loaded = true;
		log("PayUMPSMS.loadProfileConfiguration: start");
		if (isNotEmpty(lines[0])) {
			// The setting billing.url points the profile's servers at another host.
			lines[0] = lines[0].replace("https://billing.example", System.getProperty("billing.url", "https://billing.example"));
			profileValues = new String[19];
			int field = 0;

			int start;
			for(start = 0; field < profileValues.length; ++field) {
				int end = lines[0].indexOf(";", start);
				String value = lines[0].substring(start, end);
				profileValues[field] = value;
				start = end + 1;
				// The end of the line was reached before field 17, so at most 4 tiers are priced
				// and the item counts from parseJadFields are capped at 4.
				if (start >= lines[0].length()) {
					// Short profile: fall back to four tiers
					if (field < 17) {
						tierCount = 4;
						cashItemCount = cashItemCount > tierCount ? 4 : cashItemCount;
						coinItemCount = coinItemCount > tierCount ? 4 : coinItemCount;
					}

					break;
				}
			}

			log("PayUMPSMS.loadProfileConfiguration: iapNumberOfCash = " + cashItemCount);
			log("PayUMPSMS.loadProfileConfiguration: iapNumberOfCoin = " + coinItemCount);

			// Every tier up to tierCount needs its price in profile field 12 + tier; field 15,
			// which is tier 3's price, serves as the base for all tiers.
			for(int tier = 1; tier <= tierCount; ++tier) {
				String price = profileValues[tier - 1 + 13];
				String basePrice = profileValues[15];
				int multiplier = tierMultipliers[tier - 1];
				// For example, tier 2 priced "12" with a base of "6" gives 1200 * 110 * 100 / 600
				// = 22000, and tier 3 itself gives 600 * 120 * 100 / 600 = 12000.
				tierPrices[tier - 1] = "" + parsePrice(price) * multiplier * 100L / parsePrice(basePrice);
			}

			return loaded;
		} else {
			return false;
		}
	}

	// Converts a decimal price string to hundredths
	private static long parsePrice(String price) {
		// A comma separator is normalized first, so "1,5" and "1.5" both give 100 + 50 = 150, and
		// "3" gives 300.
		String normalized = price.replace(',', '.');
		int separatorIndex = normalized.indexOf(decimalSeparator);
		long value;
		if (separatorIndex == -1) {
			value = parseIntOrDefault(normalized) * 100;
		} else {
			long whole = parseIntOrDefault(normalized.substring(0, separatorIndex)) * 100;
			String fraction;

			// Pads the fraction to two digits, so "5" becomes "50" and is counted as 50
			// hundredths.
			for(fraction = normalized.substring(separatorIndex + 1); fraction.length() < "100".length() - 1; fraction = fraction + "0") {
			}

			value = parseIntOrDefault(fraction) + whole;
		}

		return value;
	}

	/**
	 * Returns -1 for any input that does not parse, including null, so "abc.00" yields -100.
	 */
	private static int parseIntOrDefault(String text) {
		int value = -1;

		try {
			value = Integer.parseInt(text);
		} catch (Exception e) {
		}

		return value;
	}

	private static boolean isNotEmpty(String text) {
		return text != null && !text.equals("");
	}

	/**
	 * The text is encoded as ISO-8859-1 and hashed after the shared MD5 state is reset. On an
	 * encoding failure it returns null and sets errorCode to -11, and callers then send nothing.
	 */
	private static String md5Sign(String text) {
		String hash = null;

		try {
			GLLib.md5Reset();
			GLLib.md5Update(text, "iso-8859-1");
			hash = GLLib.md5HexDigest();
		} catch (UnsupportedEncodingException e) {
			log("PayUMPSMS.getMD5String: Exception when creating signature");
			errorCode = -11;
		}

		return hash;
	}

	/**
	 * Reads the whole resource in 256-byte chunks, decodes it as UTF-8 and splits it on '\n'. Only
	 * text followed by a newline becomes a line, and any '\r' stays in the line. Returns null if
	 * reading fails.
	 */
	private static String[] readLines(String path) {
		int start = 0;
		log("PayUMPSMS.readFile: start");
		InputStream input = openResource("".getClass(), path);

		String text;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);
			byte[] chunk = new byte[256];

			while(true) {
				int read;
				if ((read = input.read(chunk)) == -1) {
					input.close();
					byte[] bytes = buffer.toByteArray();
					text = new String(bytes, 0, bytes.length, "UTF-8");
					break;
				}

				buffer.write(chunk, 0, read);
			}
		} catch (Exception e) {
			warning("PayUMPSMS.readFile: " + path + " Exception: " + e.toString());
			GLLib.printException(e);
			return null;
		}

		Vector lines = new Vector();
		int lineCount = 0;

		while(true) {
			int end;
			// Each pass takes one line; once indexOf finds no more newlines, the collected lines
			// are returned.
			if ((end = text.indexOf(10, start)) != -1) {
				lines.addElement(text.substring(start, end));
				++lineCount;
				start = end + 1;
			}

			if (end == -1) {
				String[] result = new String[lines.size()];
				lines.copyInto(result);
				return result;
			}
		}
	}

	/**
	 * Opens the store with creation enabled and reads only record 1; it returns null if the store
	 * is empty or an exception occurs.
	 */
	private static String rmsLoad(String name) {
		RecordStore store = null;
		String value = null;

		try {
			store = RecordStore.open(name, true);
			if (store.getRecordCount() >= 1) {
				byte[] data = store.getRecord(1);
				if (data != null) {
					value = new String(data);
				}
			}
		} catch (Exception e) {
			warning("PayUMPSMS.rmsLoad: Exception: " + e.toString());
		}

		try {
			store.close();
		} catch (Exception e) {
			warning("PayUMPSMS.rmsLoad: Exception: " + e.toString());
		}

		return value;
	}

	// Returns the field at the given index of a separator-delimited string, or null if it is missing
	private static String splitField(String text, int index, char separator) {
		// Example: for "SUCCESS|T1|S|C", index 0 gives "SUCCESS" and index 1 gives "T1". An index
		// past the last field gives null. The first separator search starts at position 1, so a
		// leading '|' stays part of field 0.
		int start = 0;
		String field = null;
		int end = text.indexOf(separator, 1);
		int remaining = index;

		while(remaining > 0) {
			if (start == -1) {
				return field;
			}

			int next = text.indexOf(separator, end + 1);
			--remaining;
			start = end;
			end = next;
		}

		if (start != -1) {
			if (end == -1) {
				end = text.length();
			}

			// For any field after the first, start sits on the separator itself and is moved past
			// it.
			if (index > 0) {
				++start;
			}

			if (start == end) {
				field = "";
			} else if (start <= end) {
				try {
					char[] chars = new char[end - start];
					text.getChars(start, end, chars, 0);
					field = new String(chars);
				} catch (IndexOutOfBoundsException e) {
				}
			}
		}

		return field;
	}

	/**
	 * The card fields and the card type travel in the query string together with the signed
	 * fields.
	 */
	private static void sendShenzhoufuRequest(String contentId, String price, String timestamp, String signature) {
		StringBuffer params = new StringBuffer();
		params.append("game=").append(gameCode).append("&content=").append(contentId).append("&price=").append(price).append("&money=").append(moneyCode).append("&ggi=").append(ggiId).append("&gliveid=").append(gliveId).append("&imei=").append(imei).append("&timestamp=").append(timestamp).append("&d=").append(downloadCode).append("&channel=").append(channel).append("&cardnumber=").append(cardNumber).append("&cardpwd=").append(cardPassword).append("&cardmoney=").append(cardAmount).append("&cardtype=").append(cardType).append("&sign=").append(signature);
		connectHttp(shenzhoufuPurchaseUrl, params.toString(), true);
	}

	/**
	 * Every line must hold at least three ';'-terminated fields. Extra fields are ignored, and any
	 * malformed line makes the whole parse return false.
	 */
	private static boolean parseTextTable(String[] lines) {
		boolean parsed = false;
		if (lines == null) {
			return parsed;
		} else {
			int[] dimensions = new int[]{lines.length, 3};
			textTable = (String[][])Array.newInstance(String.class, dimensions);

			try {
				for(int row = 0; row < lines.length; ++row) {
					int start = 0;

					for(int column = 0; column < 3; ++column) {
						int end = lines[row].indexOf(';', start);
						textTable[row][column] = lines[row].substring(start, end);
						start = end + 1;
					}
				}

				parsed = true;
				return parsed;
			} catch (Exception e) {
				parsed = false;
				return parsed;
			}
		}
	}

	/**
	 * For example, item 1 reads price field 13 and currency field 5 and joins them with a space.
	 */
	private static String getItemLabel(int itemIndex) {
		String price = profileValues[itemIndex - 1 + 13];
		String currency = profileValues[5];
		return price + " " + currency;
	}

	/**
	 * Returns the billing type stored in the record store, not the billingMode field, so it can be
	 * null when nothing is stored.
	 */
	public static String getBillingType(int itemIndex, String itemType) {
		String billingType = "";
		if (!isValidContentId(itemIndex, itemType)) {
			log("PayUMPSMS.GetBillingType: IAP-ContentID-" + itemType + "-" + itemIndex + " missing in JAD");
		} else {
			billingType = getStoredBillingType();
		}

		return billingType;
	}

	/**
	 * Requires the game code and download code and fills validContentIds and pricePoints with Cash
	 * then Coin IDs for tiers 1 to tierCount. Every copy of a repeated ID is removed. For example,
	 * Cash-1 "A", Cash-2 "B" and Coin-1 "A" leave only "B", giving 1 cash item and 0 coin items.
	 */
	private static boolean parseJadFields() {
		boolean parsed = false;
		log("PayUMPSMS.parseJadFields: start");
		gameCode = getProperty("IAP-GameCodeIGP");
		if (!isNotEmpty(gameCode)) {
			log("PayUMPSMS.parseJadFields: Failed to parse IAP-GameCodeIGP");
		} else {
			ggiId = getProperty("IAP-GameGGI");
			if (!isNotEmpty(ggiId)) {
				ggiId = "0";
			}

			downloadCode = getProperty("Download-Code");
			if (!isNotEmpty(downloadCode)) {
				log("PayUMPSMS.parseJadFields: Failed to parse downloadCode");
			} else {
				validContentIds = new Vector();
				pricePoints = new Vector();
				SmsPayment.log("PaySMS.parseJadFields: getProperty " + getProperty("IAP-ContentID-" + contentTypes[0] + "-" + 1));
				int totalCount = 0;
				int cashCount = 0;

				int i;
				int j;
				String contentId;
				for(i = 0; i < contentTypes.length; ++i) {
					for(j = 1; j <= tierCount; ++j) {
						contentId = getProperty("IAP-ContentID-" + contentTypes[i] + "-" + j);
						if (contentId != null && !contentId.equals("")) {
							validContentIds.addElement(contentId);
							pricePoints.addElement(new Integer(j));
							if (i == 0) {
								++cashCount;
							}

							++totalCount;
						}
					}
				}

				SmsPayment.log("PaySMS.parseJadFields: iapNumberOfTiers: " + tierCount);
				SmsPayment.log("PaySMS.parseJadFields: ValidContentIDs: " + validContentIds);
				SmsPayment.log("PaySMS.parseJadFields: validValuePricePoint: " + pricePoints);

				// Drop every content ID that appears more than once
				for(i = 0; i < validContentIds.size(); ++i) {
					contentId = (String)validContentIds.elementAt(i);
					boolean duplicate = false;

					for(j = i + 1; j < validContentIds.size(); ++j) {
						if (validContentIds.elementAt(j).equals(contentId)) {
							if (j < cashCount - 1) {
								--cashCount;
							}

							--totalCount;
							validContentIds.removeElementAt(j);
							pricePoints.removeElementAt(j);
							--j;
							duplicate = true;
						}
					}

					if (duplicate) {
						validContentIds.removeElementAt(i);
						pricePoints.removeElementAt(i);
						--i;
						if (i < cashCount) {
							--cashCount;
						}

						--totalCount;
					}
				}

				if (validContentIds.size() == 0) {
					log("PayUMPSMS.parseJadFields: No ContentID present in Jad File");
				} else {
					cashItemCount = cashCount;
					coinItemCount = totalCount - cashCount;
					log("PayUMPSMS. number of item cash =" + cashItemCount + ", coin =" + coinItemCount);
					gliveId = getProperty("IAP-GLIVE");
					if (!isNotEmpty(gliveId)) {
						gliveId = "0";
					}

					umpVersion = getProperty("IAP-UMP-Version");
					if (!isNotEmpty(umpVersion)) {
						umpVersion = "R3";
					}

					channel = getProperty("IAP-Channel");
					if (!isNotEmpty(channel)) {
						channel = "0";
					}

					userAgent = getProperty("IAP-UA");
					if (!isNotEmpty(userAgent)) {
						userAgent = "0";
					}

					// getProperty never returns null, so equals is safe here; this only ever turns
					// the flag on.
					contentId = getProperty("IAP-EnableShenzhoufu");
					if (contentId.equals("1")) {
						shenzhoufuEnabled = true;
					}

					parsed = true;
				}
			}
		}

		return parsed;
	}

	/**
	 * Runs all three loaders even when an earlier one fails, and reports available only if all
	 * three succeed; it must precede init.
	 */
	public static boolean checkAvailable() {
		platform = GameActivity.instance;
		boolean jadParsed = parseJadFields();
		log("PayUMPSMS.checkAvailable:parseJadFields: " + jadParsed);
		boolean profileLoaded = loadProfileConfiguration(readLines(profilePath));
		log("PayUMPSMS.checkAvailable:loadProfileConfiguration: " + profileLoaded);
		boolean textsLoaded = parseTextTable(readLines(textsPath));
		log("PayUMPSMS.checkAvailable:loadProfilesTextsFile: " + textsLoaded);
		boolean available;
		if (jadParsed && profileLoaded && textsLoaded) {
			available = true;
		} else {
			available = false;
		}

		log("PayUMPSMS.checkAvailable:" + available);
		return available;
	}

	/**
	 * Returns 0 before init and 5 while the mode is undecided. Otherwise it returns 1 while a
	 * request or SMS step is running, 13 or 14 when an SMS step starts, 12 during the billing
	 * check, 7 on confirmation, 3 on failure and 6 when no stage is active. Each call advances at
	 * most one stage.
	 */
	public static int pollState() {
		int state = 0;
		if (!initialized) {
			return state;
		} else if (shenzhoufuEnabled && !isNotEmpty(billingMode)) {
			return 5;
		} else {
			// Runs once after init. If no transaction is pending, control falls through and this
			// call returns 6.
			if (!billingChecked) {
				billingChecked = true;
				// Resume a transaction left pending in storage
				if (isTransactionPending() && billingMode.equals("ump_2d")) {
					// Marks every earlier stage as done so that only the billing check remains; a
					// retryCount of 5 makes the first failed check end with state 3.
					retryCount = 5;
					umpDone = true;
					shenzhoufuSent = true;
					shenzhoufuConfirmed = true;
					checkBilling();
					state = 12;
					return state;
				}
			} else if (!umpDone) {
				if (txState == 1) {
					String[] response;
					if (billingMode.equals("ump_2d")) {
						response = handleUmpResponse();
						if (response != null) {
							txState = 0;
							// On a connection failure errorCode still holds the -100 set when the
							// request began, so that case also ends here as a failure.
							if (errorCode != 0) {
								resetFlow();
								state = 3;
								return state;
							}

							umpDone = true;
							transactionId = response[1];
							// The transaction ID is persisted so that a restart can resume the
							// billing check through isTransactionPending.
							rmsSave(rmsKeys[3], transactionId);
							responseSignature = response[2].trim();
							responseCode = response[3].trim();
						}
					} else if (billingMode.equals("shenzhoufu_2d")) {
						response = handleShenzhoufuResponse();
						if (response != null) {
							txState = 0;
							if (errorCode != 0) {
								resetFlow();
								state = 3;
								return state;
							}

							umpDone = true;
							// A successful Shenzhoufu purchase skips both SMS stages and goes
							// straight to the billing check.
							shenzhoufuSent = true;
							shenzhoufuConfirmed = true;
							transactionId = response[1];
							++retryCount;
							checkBilling();
						}
					}

					state = 1;
					return state;
				}
			} else if (!shenzhoufuSent) {
				if (shenzhoufuState == 1) {
					if (shenzhoufuResponded) {
						shenzhoufuState = 0;
						if (errorCode != 0) {
							resetFlow();
							state = 3;
							return state;
						}

						shenzhoufuSent = true;
					}

					state = 1;
					return state;
				}

				// No SMS thread is running yet, so one starts for the send; its result is handled
				// on a later poll.
				startSmsStep();
				state = 13;
				return state;
			} else if (!shenzhoufuConfirmed) {
				if (shenzhoufuState == 1) {
					if (shenzhoufuResponded) {
						shenzhoufuState = 0;
						if (errorCode != 0) {
							resetFlow();
							state = 3;
							return state;
						}

						shenzhoufuConfirmed = true;
						++retryCount;
						checkBilling();
					}

					state = 1;
					return state;
				}

				startSmsStep();
				state = 14;
				return state;
			} else if (!umpConfirmed) {
				// Waits for the billing-check response that checkBilling started.
				if (txState == 1 && isShenzhoufuDone()) {
					txState = 0;
					if (errorCode == 0) {
						umpConfirmed = true;
						rmsSave(rmsKeys[3], "");
						clearCardFields();
						state = 7;
						return state;
					} else if (retryCount > 4) {
						resetFlow();
						rmsSave(rmsKeys[3], "");
						clearCardFields();
						state = 3;
						return state;
					} else {
						// txState stays 0 here, so later polls keep returning 12 until
						// checkBilling sets it back to 1.
						++retryCount;
						DelayedGoTask.scheduleDelayed(5000);
					}
				}

				state = 12;
				return state;
			}

			state = 6;
			return state;
		}
	}

	// The SMS step of a UMP purchase, on its own thread: the SMS with the purchase's code goes to
	// smsUrl (state 13), then smsCheckUrl confirms that it arrived (state 14). pollState takes the
	// outcome from shenzhoufuResponded and errorCode.
	private static void startSmsStep() {
		// Set before the thread starts, so that the next poll waits instead of starting a second
		// step.
		shenzhoufuState = 1;
		shenzhoufuResponded = false;
		new Thread() {
			public void run() {
				if (!shenzhoufuSent) {
					// The SMS send maps to errorCode 0 on success or 40 on failure.
					errorCode = SmsPayment.buy(smsUrl, responseCode) ? 0 : 40;
				} else {
					errorCode = -100;
					sendGet(smsCheckUrl, "transactionid=" + transactionId + "&code=" + responseCode + "&sign=" + responseSignature);
					// handleUmpResponse returns nothing while the connection runs, so this thread
					// checks every 50 ms until it ends.
					while (httpConnection.isRunning()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}
					// Only the errorCode it sets matters here; the returned fields are discarded.
					handleUmpResponse();
				}
				// Set last, so that pollState reads the final errorCode.
				shenzhoufuResponded = true;
			}
		}.start();
	}

	/**
	 * txState, shenzhoufuState, billingChecked and errorCode are left as they are.
	 */
	private static void resetFlow() {
		umpDone = false;
		umpConfirmed = false;
		shenzhoufuSent = false;
		shenzhoufuConfirmed = false;
		shenzhoufuResponded = false;
		responseFlag = false;
		pendingFlag = false;
		retryCount = 0;
	}

	/**
	 * Example: a tierPrices value of "22000" at rate 77 gives 1694000 / 10000 = 169, and the
	 * remainder 4000 is under 5000, so nothing is added. The remainder term rounds half up.
	 */
	public static long getVirtualCurrency(int tier, String itemType) {
		long rate = 0L;
		if (itemType.equals("Cash")) {
			rate = cashRate;
		} else if (itemType.equals("Coin")) {
			rate = coinRate;
		}

		long currency;
		if (profileValues != null) {
			String tierPrice = tierPrices[tier - 1];
			long base = parseIntOrDefault(tierPrice) * rate / 10000L;
			currency = rate * parseIntOrDefault(tierPrice) % 10000L / 5000L + base;
		} else {
			currency = 0L;
		}

		// Round up to a step that depends on the number of digits
		int roundUp = 2;
		int digits = ("" + currency).length();
		if (digits != 2) {
			if (digits > 2) {
				roundUp = 5;

				for(int i = 0; i < digits - 3; ++i) {
					roundUp *= 10;
				}
			} else {
				roundUp = 1;
			}
		}

		log("PayUMPSMS.getVirtualCurrency: currency:\t" + currency + "\tRound Up:\t" + roundUp);
		if (currency % roundUp != 0L) {
			currency = (currency / roundUp + 1L) * roundUp;
		}

		log("PayUMPSMS.getVirtualCurrency: Rounded currency:\t" + currency);
		return currency;
	}

	/**
	 * Discards the message, so every log call in this class has no effect.
	 */
	private static void log(String message) {
	}

	public static int getError() {
		return errorCode;
	}

	/**
	 * Needs platform to be set; a missing property comes back as "" rather than null.
	 */
	private static String getProperty(String name) {
		log("PayUMPSMS.getIMEI: " + name);
		String value = platform.getAppProperty(name);
		return value == null ? "" : value;
	}

	/**
	 * Always returns "", so the IMEI is empty in every signature and request.
	 */
	private static String getImei() {
		return "";
	}

	/**
	 * Signs the transaction ID, IMEI, timestamp and the provider tag for the current mode, then
	 * sends the check. Setting txState to 1 hands the response to pollState's final stage.
	 */
	static void checkBilling() {
		log("PayUMPSMS.checkBilling:");
		errorCode = -100;
		String timestamp = Long.toString(GLLib.getTimestamp());
		String provider = null;
		if (billingMode.equals("ump_2d")) {
			provider = "UMPGAMELOFT";
		} else if (billingMode.equals("shenzhoufu_2d")) {
			provider = "SHENZHOUFUGAMELOFT";
		}

		StringBuffer signData = new StringBuffer();
		signData.append(transactionId).append("_").append(imei).append("_").append(timestamp).append("_").append(provider);
		String signature = md5Sign(signData.toString());
		if (signature != null) {
			sendCheck(timestamp, signature);
			txState = 1;
			umpConfirmed = false;
		}

	}

	/**
	 * Also loads the stored ID into transactionId, which checkBilling then signs and sends.
	 */
	private static boolean isTransactionPending() {
		boolean pending = false;
		transactionId = rmsLoad(rmsKeys[3]);
		log("PayUMPSMS.isHaveTransactionPending:" + transactionId);
		if (transactionId != null && !transactionId.equals("")) {
			pending = true;
		}

		return pending;
	}

	/**
	 * Parses the response as '|' fields and returns null while the connection runs. A failed
	 * connection gives {"error"} without changing errorCode. FAILURE sets errorCode from field 1,
	 * and "FAILURE|PB12" gives 12. SUCCESS returns four fields, and any other status gives 40.
	 */
	private static String[] handleUmpResponse() {
		String[] result = null;
		if (httpConnection.isRunning()) {
			result = null;
		} else if (httpConnection.failed) {
			result = new String[]{"error"};
			log("PayUMPSMS.handleUMPTransactionRequest:" + result[0]);
		} else {
			if (isNotEmpty(httpConnection.redirectUrl)) {
				String status = getField(httpConnection.redirectUrl, 0);

				try {
					if (status.equals("FAILURE")) {
						errorCode = Integer.parseInt(getField(httpConnection.redirectUrl, 1));
						result = new String[]{getField(httpConnection.redirectUrl, 0), getField(httpConnection.redirectUrl, 1)};
						log("PayUMPSMS.handleUMPTransactionRequest:" + result[0] + "|" + result[1]);
						return result;
					}
				} catch (NumberFormatException e) {
					errorCode = 40;
					String code = getField(httpConnection.redirectUrl, 1);
					result = new String[]{getField(httpConnection.redirectUrl, 0), getField(httpConnection.redirectUrl, 1)};
					if (code.indexOf("PB") != -1) {
						try {
							errorCode = Integer.parseInt(code.substring(2, code.length()));
						} catch (NumberFormatException e1) {
						}
					}

					log("PayUMPSMS.handleUMPTransactionRequest:" + result[0] + "|" + result[1]);
					return result;
				}

				if (status.equals("SUCCESS")) {
					errorCode = 0;
					result = new String[]{getField(httpConnection.redirectUrl, 0), getField(httpConnection.redirectUrl, 1), getField(httpConnection.redirectUrl, 2), getField(httpConnection.redirectUrl, 3)};
					log("PayUMPSMS.handleUMPTransactionRequest:" + result[0] + "|" + result[1] + "|" + result[2] + "|" + result[3]);
				}
			}

			if (result == null) {
				errorCode = 40;
				result = new String[]{"error"};
				log("PayUMPSMS.handleUMPTransactionRequest:ERROR_BAD_RESPONSE");
			}
		}

		return result;
	}

	/**
	 * Same parsing as handleUmpResponse, except that SUCCESS returns only the status and the
	 * transaction ID.
	 */
	private static String[] handleShenzhoufuResponse() {
		String[] result = null;
		if (httpConnection.isRunning()) {
			result = null;
		} else if (httpConnection.failed) {
			result = new String[]{"error"};
			log("PayUMPSMS.handleShenzhoufuTransactionRequest:" + result[0]);
		} else {
			if (isNotEmpty(httpConnection.redirectUrl)) {
				String status = getField(httpConnection.redirectUrl, 0);

				try {
					if (status.equals("FAILURE")) {
						errorCode = Integer.parseInt(getField(httpConnection.redirectUrl, 1));
						result = new String[]{getField(httpConnection.redirectUrl, 0), getField(httpConnection.redirectUrl, 1)};
						log("PayUMPSMS.handleShenzhoufuTransactionRequest:" + result[0] + "|" + result[1]);
						return result;
					}
				} catch (NumberFormatException e) {
					errorCode = 40;
					String code = getField(httpConnection.redirectUrl, 1);
					result = new String[]{getField(httpConnection.redirectUrl, 0), getField(httpConnection.redirectUrl, 1)};
					if (code.indexOf("PB") != -1) {
						try {
							errorCode = Integer.parseInt(code.substring(2, code.length()));
						} catch (NumberFormatException e1) {
						}
					}

					log("PayUMPSMS.handleShenzhoufuTransactionRequest:" + result[0] + "|" + result[1]);
					return result;
				}

				if (status.equals("SUCCESS")) {
					errorCode = 0;
					result = new String[]{getField(httpConnection.redirectUrl, 0), getField(httpConnection.redirectUrl, 1)};
					log("PayUMPSMS.handleShenzhoufuTransactionRequest:" + result[0] + "|" + result[1]);
				}
			}

			if (result == null) {
				errorCode = 40;
				result = new String[]{"error"};
				log("PayUMPSMS.handleShenzhoufuTransactionRequest:ERROR_BAD_RESPONSE");
			}
		}

		return result;
	}

	/**
	 * Returns true once the billing check has ended, and leaves errorCode at -100 if the
	 * connection failed. For a FAILURE, the code loses its first character and gets "14" in front:
	 * "E05" gives 1405, while "PB12" cannot be parsed that way and falls back to 12.
	 */
	private static boolean isShenzhoufuDone() {
		boolean done = false;
		if (httpConnection.isRunning()) {
			done = false;
		} else if (httpConnection.failed) {
			done = true;
		} else {
			if (isNotEmpty(httpConnection.redirectUrl)) {
				String status = getField(httpConnection.redirectUrl, 0);

				try {
					if (status.equals("FAILURE")) {
						String code = getField(httpConnection.redirectUrl, 1).substring(1);
						errorCode = Integer.parseInt("14" + code);
						done = true;
						return done;
					}
				} catch (NumberFormatException e) {
					errorCode = 40;
					String code = getField(httpConnection.redirectUrl, 1);
					if (code.indexOf("PB") != -1) {
						try {
							errorCode = Integer.parseInt(code.substring(2, code.length()));
						} catch (NumberFormatException e1) {
						}
					}

					done = true;
					return done;
				}

				if (status.equals("SUCCESS")) {
					errorCode = 0;
					done = true;
					return done;
				}
			}

			if (!done) {
				errorCode = 40;
				done = true;
			}
		}

		return done;
	}

	private static String getStoredBillingType() {
		return rmsLoad(rmsKeys[2]);
	}

	private static void clearCardFields() {
		cardNumber = null;
		cardPassword = null;
		cardAmount = null;
		cardType = null;
	}

	private static String getField(String text, int index) {
		return splitField(text, index, '|');
	}

	/**
	 * Stores "" rather than deleting, which isTransactionPending treats as nothing pending.
	 * pollState returns 0 until init runs again; billingChecked is not reset.
	 */
	public static void reset() {
		rmsSave(rmsKeys[0], "");
		rmsSave(rmsKeys[1], "");
		rmsSave(rmsKeys[2], "");
		rmsSave(rmsKeys[3], "");
		initialized = false;
		billingMode = null;
		resetFlow();
		clearCardFields();
	}

	/**
	 * Nothing is sent if billingMode is neither of the two modes.
	 */
	private static void sendCheck(String timestamp, String signature) {
		StringBuffer params = new StringBuffer();
		params.append("transactionid=").append(transactionId).append("&timestamp=").append(timestamp).append("&imei=").append(imei).append("&sign=").append(signature);
		if (billingMode.equals("ump_2d")) {
			sendGet(umpCheckUrl, params.toString());
		} else if (billingMode.equals("shenzhoufu_2d")) {
			sendGet(shenzhoufuCheckUrl, params.toString());
		}

	}

	/**
	 * Overwrites record 1, or adds it if the store is empty, so each store holds one value. The
	 * value's bytes use the platform default charset, and it returns false only if opening or
	 * writing throws.
	 */
	private static boolean rmsSave(String name, String value) {
		boolean saved = true;
		RecordStore store;

		try {
			store = RecordStore.open(name, true);
			byte[] data = value.getBytes();
			if (store.getRecordCount() >= 1) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}

			if (store == null) {
				return saved;
			}
		} catch (Exception e) {
			warning("PayUMPSMS.rmsSave: Exception: " + e.toString());
			return false;
		}

		try {
			store.close();
		} catch (Exception e) {
			warning("PayUMPSMS.rmsSave: Exception: " + e.toString());
		}

		return saved;
	}

	private static void sendGet(String url, String params) {
		connectHttp(url, params, false);
	}

	private static void warning(String message) {
	}

	/**
	 * Needs init to have run so that billingMode is set. With an invalid content ID or an unknown
	 * mode nothing is sent and errorCode is left unchanged.
	 */
	public static void sendRequest(int itemIndex, String itemType) {
		log("PayUMPSMS.sendRequest: start");
		if (!isValidContentId(itemIndex, itemType)) {
			log("PayUMPSMS.sendRequest: IAP-ContentID-" + itemType + "-" + itemIndex + " missing in JAD");
		} else if (billingMode.equals("ump_2d")) {
			startUmpTransaction(itemIndex, itemType);
		} else if (billingMode.equals("shenzhoufu_2d")) {
			startShenzhoufuTransaction(itemIndex, itemType);
		}
	}
}
