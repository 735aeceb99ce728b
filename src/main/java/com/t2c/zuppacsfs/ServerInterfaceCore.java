/*
 * Builds comma-separated command strings from stored credentials and data fields, POSTs them over
 * HTTPS as one URL-encoded form value, and parses the bracketed status and an optional single
 * record from the reply. attachKeys must run first, because generateOutputString reads the cached
 * entry text and the endpoint from the shared Keys instance. Each send method calls
 * generateOutputString, then sendPost, then processResponse, which resets jsonInterface and stores
 * the status text in the response field. The send method then reads the first parsed element.
 * Replies to data posts may carry a Configs value, which is applied and saved through the
 * FileParser.
 */
package com.t2c.zuppacsfs;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ServerInterfaceCore {
	public static final String TAG = "ServerCore";
    public final static int SERVER_TIMEOUT = 90 * 60;
	static public final String [] FAILED_NUMBERS =  { "202" , "203", "205" , "201" , "501" ,
			                                           "207" , "403", "208", "403" };  
    public final static int IS_IN_DEV_MODE = 0;
    
    FileParser fileParser;
        
    /**
     * Holds the outcome of the last request: the bracketed status text set by processResponse,
     * replaced by "SUCESS" or "CONNECTION FAILED" in the send methods.
     */
    String response;
    Keys keys;
    DataInterfaceObject dataInterface;
    JsonObjectList jsonInterface; 
    /**
     * Set to true by sendDataToServer when the server sends configs that are applied successfully;
     * this class never clears it.
     */
    public boolean cmdRcv;

	/**
	 * The command code sent to the server is this enum's ordinal, so reordering or inserting
	 * constants changes the codes on the wire. For example, CMD_VERIFY_COMPANY is sent as 7.
	 */
	enum PostCommands {
		CMD_DATA_ENTRY,
		CMD_CONFIG_ENTRY,
		CMD_SYS_PAR_ENTRY,
		CMD_CONFIG_ACK_ENTRY,
		CMD_SYS_PAR_ACK_ENTRY,
		CMD_LOGIN_ENTRY,
		CMD_LOGIN_ACK_ENTRY,
		CMD_VERIFY_COMPANY
	}
	
	/**
	 * Holds the endpoint URL, the form variable name, three key values and the login fields shared
	 * by all requests. The company, user and password start as fixed placeholders until they are
	 * assigned.
	 */
	public class Keys{           
		String endpoint;
		String variable;
		String key1;
		String key2;
		String key3;
		String company;
		String user;
		String pswd;
		String entryText;
		String message;
		
		public Keys(){          
			message = "";
			endpoint = "";
			variable = "";
			key1 = "";
			key2 = "";
			key3 = "";
			company = "COMP";
			user = "USER";
			pswd = "PASSWORD";
			entryText = "";
		}
		
		/**
		 * Rebuilds and caches the prefix; for keys "a", "b" and "c" it gives "{a,b,c,".
		 * generateOutputString reads the cached field, not this method, so the prefix stays empty
		 * until attachKeys calls this method.
		 */
		public String getEntryText(){
			this.entryText = "{" + this.key1 + "," + this.key2 + "," + this.key3 
					+  ","; 
			  
			return this.entryText;
		}		
	}
	
	class JsonSingleElement{
		String elementName;
		String elementValue;
	};
	
	class JsonObject{
		String objectTitle;		
		ArrayList<JsonSingleElement> object;
		
		JsonObject(){
			object = new ArrayList<JsonSingleElement>();
		}
	}
	
	
	class JsonObjectList{
		String objectListName;
		
		String errorCode;
		String errorCode1;
		String remarks;
		String objectParseStatus;
		boolean parseSucess;
		ArrayList<JsonObject> main;
		
		JsonObjectList(){
			parseSucess = false;
			main = new ArrayList<JsonObject>();
		}

	};
	
	class HttpResponseText{
		int responseCode;
		String responseString;
	};
	
	class DataInterfaceObject{
		private String commandOption;
		PostCommands commandType;
		public String [] dataSnd; 
		
		boolean stringValidity;
		
		public DataInterfaceObject(){
			// Holds one slot per packet field. The array length is taken from the ordinal of the
			// MAX_NO_OF_FIELDS marker.
			dataSnd = new String [FileParser.DATA_PKT_FIELDS.MAX_NO_OF_FIELDS.ordinal()];
			stringValidity = false;
		}

		public String getServerDate(){
			return FileParser.getServerDate();
		}
		
		/**
		 * Splits the input at every non-digit character and expects exactly three numeric parts,
		 * read as day, month and one ignored part. For "25/12/24" the parts are "25", "12" and
		 * "24", and the result is the server year + "-12-25". Any other part count falls back to
		 * the server date.
		 */
		public String getServerFormattedString(String date){
			String time = null;
			String [] inputString;
			List<String> masterList = new ArrayList<String>();
			int lastIndex = 0;
			int i;
			
			for(i=0 ; i<date.length() ; i++){
				if((date.charAt(i) < '0') || (date.charAt(i) > '9'))
				{
					masterList.add(date.substring(lastIndex, i));
					lastIndex = i + 1;				
				} 				
			}
			// If no separator was found, the list stays empty, so the input falls back to the
			// server date instead of being taken as a single part.
			if(lastIndex != 0) {
				masterList.add(date.substring(lastIndex));
			}
			
			if(masterList.size() == 3){
				inputString = new String[3];
				inputString[0] = masterList.get(0);
				inputString[1] = masterList.get(1);
				inputString[2] = masterList.get(2);
				time = FileParser.getServerYear() + "-";
				time += inputString[1];  // Month
				time += "-";
				time += inputString[0];
			}  
			else
			{
				time = this.getServerDate();
			}		
			
			return time;
		}

		public String getSQLSupportedString(String str){			
				return str.replaceAll("'", "\"");
		}
				
		/**
		 * Builds "{k1,k2,k3," + code + "," + payload + ",DONT CARE};". With keys a, b and c,
		 * company COMP, and CMD_VERIFY_COMPANY, this gives "{a,b,c,7,COMP,DONT CARE};".
		 * stringValidity is set only when the cached entry text is non-empty.
		 */
		public String generateOutputString(PostCommands cmd){
			  
			if(keys.entryText.length() > 0)
				stringValidity = true;
			  
			commandType = cmd;
			commandOption = "" + commandType.ordinal();
			String tempStr = keys.entryText + commandOption + ",";
			if(cmd == PostCommands.CMD_DATA_ENTRY){
				// Each data field is followed by a comma, so data packets end with two commas
				// before DONT CARE.
				for(int i=0; i < dataSnd.length; i++)
				{
					tempStr = tempStr + dataSnd[i];
					tempStr = tempStr + ",";
				}
			}
			else if(cmd == PostCommands.CMD_LOGIN_ENTRY){
				tempStr += keys.company;
				tempStr += ",";
				tempStr += keys.user;
				tempStr += ",";
				tempStr += keys.pswd;
				tempStr += ",";	
				tempStr += fileParser.getDeviceUniqueId();
				tempStr += ",";
				// Single quotes in the configs text are turned into double quotes before it is
				// appended.
				tempStr += this.getSQLSupportedString(fileParser.configs.getConfigsAsString());
			}
			else if(cmd == PostCommands.CMD_VERIFY_COMPANY){
				tempStr += keys.company;
			}
			tempStr += ",";
			tempStr += "DONT CARE";
			tempStr += "};";
				  
			return tempStr;
		}		
	}
	
	
	/**
	 * Loads the configs from file at construction, so a login string built later includes the
	 * stored configuration.
	 */
	ServerInterfaceCore(FileParser parser){
		response = null;
    	keys = new Keys();
    	jsonInterface = new JsonObjectList();
    	dataInterface = new DataInterfaceObject();
    	fileParser = parser;    	
    	fileParser.configs.readFromFile();
    	cmdRcv = false;
	}
	
	public void attachKeys(String endPoint, String var, String pw1, String pw2, String pw3){
		keys.endpoint = endPoint;
		keys.variable = var;
		keys.key1 = pw1;
		keys.key2 = pw2;
		keys.key3 = pw3;
		keys.getEntryText();
	}
	
	public JsonObjectList getNewObjectList(){
		return new JsonObjectList();
	}
	
	public JsonObject getNewObject(){
		return new JsonObject();
	}
	
	public JsonSingleElement getNewJsonElement(){
		return new JsonSingleElement();
	}

	public void clearLog(){
		jsonInterface = new JsonObjectList();
		jsonInterface.objectListName = "RESPONSE";
	}
	
	public void addIntoJSONList(JsonObjectList list, JsonObject obj){
		list.main.add(obj);
	}

	public JsonSingleElement getJSON(String name, String value){
		JsonSingleElement element = new JsonSingleElement();
		element.elementName = name;
		element.elementValue = value;
		
		return element;
	}
	
	/**
	 * Installs a trust manager that passes every check to the platform's default X509 trust
	 * manager, and a hostname verifier that passes to the default verifier. Any setup exception is
	 * rethrown unchecked.
	 */
	public static HttpsURLConnection setSSLFactoryForClient(HttpsURLConnection con) {
	    try {
	        // Create a trust manager that validates certificate chains against the platform's trusted CAs
	        TrustManagerFactory platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        platform.init((KeyStore) null);
	        final X509TrustManager platformTrust = (X509TrustManager) platform.getTrustManagers()[0];
	        TrustManager[] platformCheckedCerts = new TrustManager[] { new X509TrustManager() {
	                public X509Certificate[] getAcceptedIssuers() {
	                    return platformTrust.getAcceptedIssuers();
	                }
	                public void checkClientTrusted(X509Certificate[] certs,
	                                               String authType) throws CertificateException {
	                	platformTrust.checkClientTrusted(certs, authType);
	                }
	                public void checkServerTrusted(X509Certificate[] certs,
	                                               String authType) throws CertificateException {
	                	platformTrust.checkServerTrusted(certs, authType);
	                }
	            }
	        };
	 
	        // Install the validating trust manager
	        final SSLContext sc = SSLContext.getInstance("SSL");
	        sc.init(null, platformCheckedCerts, new SecureRandom());
	 
	        con.setSSLSocketFactory(sc.getSocketFactory());
	        con.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
	        // Set the created socket factory into the HttpsURLConnection
	        return con;  
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	}
	
	/**
	 * Sends the form body variable=encoded-data and reads the reply one character at a time. It
	 * returns null whenever any step throws, which the callers report as a connection failure.
	 */
	public HttpResponseText sendPost(String url, String data){
		HttpsURLConnection activeLink = null;


        BufferedInputStream buffInput;
        char read;    
        // This local shadows the response field, so this method does not change the status text.
        HttpResponseText response = null;
        String usableData;
		try {
			// The form value is URL-encoded, so '&', '+', '=' and '%' in it reach the server as sent
			usableData = keys.variable + "=" + URLEncoder.encode(data, "UTF-8");
			URL endPoint = new URL(url);
			activeLink = (HttpsURLConnection)endPoint.openConnection();
			response = null;

			// Timeout for reading InputStream from server
			activeLink.setReadTimeout(10000 /* milliseconds */);
			// Timeout for connection.connect()
			activeLink.setConnectTimeout(15000 /* milliseconds */);
			//  HTTP method 
			activeLink.setRequestMethod("POST");
			activeLink.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			activeLink.setRequestProperty("Accept", "*");			
			activeLink.setRequestProperty("User-Agent", "Sample Temp2Cloud");
			// Input stream
			activeLink.setDoInput(true);
			// output stream
			activeLink.setDoOutput(true); 			
			// Open outputStream to connection and write data 

			OutputStream outputStream = activeLink.getOutputStream();             
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(outputStream, "UTF-8"));
			writer.write(usableData);
			writer.flush();
			writer.close();
			outputStream.close();
			// HttpURLConnection throws from getInputStream when the status is an error, so such
			// replies also end in the catch block and give null.
			buffInput = new BufferedInputStream(activeLink.getInputStream());   
			// The connection is already open after getOutputStream, so this call has no further
			// effect.
			activeLink.connect();
			response = new HttpResponseText();

			InputStreamReader readerStream = new InputStreamReader(buffInput);
			BufferedReader buffReader = new BufferedReader(readerStream);
			do{
				read = (char)buffReader.read();
				if(read < '\u00FF')
				{ // inside Ascii Zone
					if(read != 0)
						response.responseString += read; 
					else
						break;
				}
				else
					break;
			}while(true);
			
		 }catch(Exception e) {
			Log.e(TAG, "INTERNET ERROR");
			if(activeLink != null ) 
			   activeLink.disconnect();
			e.printStackTrace();
		}

		return response;
	}
		
	/**
	 * Returns true only when a reply arrives and its status contains "200"; no record content is
	 * checked.
	 */
	public boolean sendVerifyCompRequest(){
		boolean isOK = true;
		
		response = null;
		String outputString = dataInterface.generateOutputString(PostCommands.CMD_VERIFY_COMPANY);
        HttpResponseText interfaceResult = sendPost(keys.endpoint, outputString);  
		
		if(interfaceResult != null)
		{
			if(processResponse(interfaceResult)){
				response = "SUCESS";
			} else {
				isOK = false;
				
			}
		} else {
			isOK = false;
			response = "CONNECTION FAILED";
		}
		return isOK;
	}
	
	/**
	 * Returns {flag, name, value}. The flag is 1 only when the first record's name and value both
	 * parse as integers, for example {"12":"34"} gives {1, 12, 34}. Any other outcome gives all
	 * zeros.
	 */
	public int [] sendLoginRequest(){
		HttpResponseText interfaceResult;
		int [] result = new int [3];
		
		response = null;
		String outputString = dataInterface.generateOutputString(PostCommands.CMD_LOGIN_ENTRY);
        interfaceResult = sendPost(keys.endpoint, outputString);  
        
		if(interfaceResult != null)
		{
			if(processResponse(interfaceResult)){
				response = "SUCESS";
				if(jsonInterface.main.size() > 0){
					if(jsonInterface.main.get(0).object.size() > 0){
				    
						try{
							result[0] = 1;
							result[1] = Integer.parseInt(jsonInterface.main.get(0).object.get(0).elementName);
							result[2] = Integer.parseInt(jsonInterface.main.get(0).object.get(0).elementValue);
						} catch(Exception e){
							// Resets all three slots, since result[0] is already 1 when a later
							// parse fails.
							result[0] = 0;
							result[1] = 0;
							result[2] = 0;
						}
					}
				}
			} 
		} else {
			response = "CONNECTION FAILED";
		}
		
		return result;
	}

	/**
	 * Returns false on connection or parse failure. A failure to apply pushed configs does not
	 * affect the result, because exceptions in that step are only printed.
	 */
	public boolean sendDataToServer(){
		boolean isOK = true;
		
		response = null;
		String outputString = dataInterface.generateOutputString(PostCommands.CMD_DATA_ENTRY);
        HttpResponseText interfaceResult = sendPost(keys.endpoint, outputString);  
		
		if(interfaceResult != null)
		{
			if(processResponse(interfaceResult))
			{
				response = "SUCESS";					
				if(jsonInterface.main.size() > 0){
			    	if(jsonInterface.main.get(0).object.size() > 0){
				    
			    		try{
			    			// Only a first record named Configs is treated as a server command,
			    			// and only a non-empty value is applied.
			    			if(jsonInterface.main.get(0).object.get(0).elementName.equals("Configs"))
			    			{
			    				String str = jsonInterface.main.get(0).object.get(0).elementValue;
			    				if(str != null){
			    					Log.e( TAG,  "SRV CMD: " + str );
			    					
			    					if(str.length() > 0){
			    						// The configs are written to file only when
			    						// setConfigsFromString reports success.
			    						if(fileParser.configs.setConfigsFromString(str)){
			    							cmdRcv = true;
						    				fileParser.configs.writeToFile();
						    				Log.e( TAG,  "SUCESS FUL" );
			    						}			    					   
			    					}	    					
			    				}
			    			}	    				   				    		
			    		} catch(Exception e){
			    			e.printStackTrace();
			    		}
			    	}
			    }
			} else {
				isOK = false;
			}
		} else {
			isOK = false;
			response = "CONNECTION FAILED";
		}
		
		return isOK;
	}
	
	/**
	 * Parses one name/value pair from text such as {"Configs":"x"}}#!~@; into a RECORD object and
	 * appends it to jsonInterface. Here start is 1, end is the quote before "}}", the middle
	 * splits on the quote-colon-quote separator into "\"Configs" and "x", and the quotes are then
	 * stripped from the name.
	 */
	public void addStringToJSONObj(String dataString){
		JsonObject obj;
		JsonSingleElement memberObj;
		
		String tempStr;
		String[] arrData;
		
		int start = dataString.indexOf("{") + 1;
		// If this terminator is missing, end is -1 and substring throws, which processResponse
		// catches and reports as a parse failure.
		int end = dataString.indexOf("\"}}#!~@;" , start);
		
		tempStr = dataString.substring(start , end);
		
		obj = new JsonObject();
		obj.objectTitle = "RECORD";
		
		memberObj = new JsonSingleElement();
		arrData = tempStr.split("\":\"");
		arrData[0] = arrData[0].replaceAll("\"" , "" );
		memberObj.elementName = arrData[0];
		memberObj.elementValue = arrData[1];
		
		obj.object.add(memberObj);		
		addIntoJSONList(jsonInterface, obj);		
	}
	
	/**
	 * Expects "[status]" followed by optional "={...}" data, as in "[200]={ROW
	 * CNTS...}\n{record}". It succeeds when the status contains "200", and a record is parsed only
	 * when the data header contains ROW CNTS.
	 */
	public boolean processResponse(HttpResponseText httpResponse )
    {        
        String referenceString = null;  
        boolean parseSucess = false;
        
        response = null;
        // Each call starts from an empty list, so callers see only this reply's records in
        // jsonInterface.
        clearLog();        
        
        
        // Parsing data to our predefined string Java Object
        if(httpResponse != null)
        {
            try
            {                            	
                int startBrace, endBrace;
                 
                httpResponse.responseCode = 200;
                if(httpResponse.responseCode == 200)
                {            	   
              	  referenceString = httpResponse.responseString;
              	  if(referenceString != null){
              		  // Missing brackets give index -1 and make substring throw, so the method
              		  // returns false.
              		  startBrace = referenceString.indexOf('[');
                      endBrace = referenceString.indexOf(']');
                                    
                      response =  referenceString.substring(startBrace + 1 , endBrace);
                      referenceString = referenceString.substring(endBrace + 1);
              	  } else {
              		 return parseSucess;
              	  }
                  if(response.contains("200")){
                	  // If primary response was Ok				                
                	  if(referenceString.charAt(0) == '='){
                		  // If strating character is "=" enusre that the string is JSON string
                		  startBrace = referenceString.indexOf("{");
	                      referenceString = referenceString.substring(startBrace);                      
	                     
	                      if(referenceString.contains("ROW CNTS")) {
	                    	  jsonInterface.objectListName = "READ DATABASE";
	                    	  // Data available, the record follows the header line
	                    	  startBrace = referenceString.indexOf("\n");
	                    	  addStringToJSONObj(referenceString.substring(startBrace + 1));
	                      }
                	  }
                	  parseSucess = true;
                  }
                } // else parse is NOT SUCESSFUL
            }catch(Exception e)
            {
            	parseSucess = false;
            	e.printStackTrace();
            }
        }
        return parseSucess;
    }

	
}
