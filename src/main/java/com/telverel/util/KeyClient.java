/*
 * Client that checks a product serial number locally and registers or unregisters it with a key
 * server over TCP. The connecting constructor opens the socket. startConn then starts a reader
 * thread and sends an RC4-encrypted greeting, and the server's list reply supplies the session key
 * that Register and unRegister use. Each request writes a head|length|payload| frame and polls a
 * flag every 100 ms for up to 5 s. The reader thread's dispatchData clears that flag and sets Ret
 * and mes, which callers get back as the return value and through getMessage.
 */
package com.telverel.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Vector;

public class KeyClient{//the is the basic interface to connect to keyserver
	
	String mes;
	/**
	 * Loop condition of the reader thread; netWorkThreadFun sets it true when it starts, and close
	 * sets it false.
	 */
	boolean keep = false;
	NetWorkThread netThread = null;
	final String OSType = "AD";
	final String RC4Key = "RC4_KEY_PLACEHOLDER";
	/**
	 * Session key taken from the server's list reply in dispatchData; Register and unRegister
	 * encrypt with it, so startConn must have filled it first.
	 */
	String key = "";
	String mail = "noemail@mail.example";
	String UUID = "";
	/**
	 * Serial number bytes; verifyKey checks their length and layout before any register request
	 * sends them.
	 */
	byte[] serialNumber = null;
	/**
	 * Set true while Register or unRegister waits; dispatchData or close clears it to end that
	 * wait.
	 */
	boolean registerFlag = true;
	boolean checkRanKeyFlag = true;//if true it will keep checking whether random key is back
	int Ret = 0;//ret value 0->success, 1->error
	
	
	
	String LogTag = "AWSENDER";
	String host;
	int port;
	
	Socket sc;
	BufferedOutputStream os;
	BufferedInputStream is;
	

	
	
	/**
	 * Opens no socket or streams, so only the local checks such as verifyKey can be used on this
	 * client.
	 */
	public KeyClient(String SN){
		serialNumber = SN.getBytes();
	}
	
	public KeyClient(String host, int port, String SN, String mail, String UUID) throws Exception{
		Log.v(LogTag,"KeyClient keyserver = "+host+":"+port+" mail = "+mail+" UUID = "+UUID);
		this.host = host;
		this.port = port;
		this.serialNumber = SN.getBytes();
		this.UUID = UUID;
		this.mail = mail;
		sc = new Socket();
		// Connecting times out after 5000 ms; any failure throws out of the constructor.
		sc.connect(new InetSocketAddress(host, port),5000);
		os = new BufferedOutputStream(sc.getOutputStream());
		is = new BufferedInputStream(sc.getInputStream());



			
	}
	
	public int startConn() throws IOException{
		Log.v(LogTag,"KeyClient startConn ");
		// The reader has to be running before the greeting is sent so that the list reply is
		// caught and clears checkRanKeyFlag.
		netThread = new NetWorkThread();
		netThread.start();

		String helloawind = "helloawind";
		
		byte[] helloencode = RC4(helloawind.getBytes(),RC4Key);


		Ret = 0;//ret value 0->success, 1->error
	
		// The length field is the plaintext length, which equals the encrypted length because RC4
		// keeps the size.
		String command = "conn|"+helloawind.getBytes().length+"|";
		// Room for the header, the encrypted bytes and one trailing '|'.
		ByteBuffer bb = ByteBuffer.allocate(command.getBytes().length+helloencode.length+1);
		bb.put(command.getBytes());
		bb.put(helloencode);
		bb.put("|".getBytes());

		try{
			os.write(bb.array());
			os.flush();
			checkRanKeyFlag = true;
			long start = System.currentTimeMillis();
			// Waits until dispatchData handles the list reply or close clears the flag. After 5 s
			// Ret becomes 1 with a Timeout message; a close during the wait ends it without
			// changing Ret.
			while(checkRanKeyFlag){
				if((System.currentTimeMillis()-start)>5000){
					mes = "Timeout.";
					Ret = 1;
					break;
				}
				Thread.sleep(100);
			}
		}catch(Exception e)
		{
			// A write failure is only printed, and Ret is returned as set so far.
			System.out.println("Wrtie Data Error "+e);
		}
		
		return Ret;
	}
	
	public static String base64Decode(String DecodeStr)
	{
		return new String(HBase64.decode(DecodeStr));
	}
	
	/**
	 * Closes the socket and streams, ignoring errors, and clears every flag, so the reader loop
	 * stops and any waiting request returns at once.
	 */
	public void close(){
		System.out.println("KeyClient Close");
		try{if(sc!=null)sc.close();}catch(IOException e){}
		try{if(is!=null)is.close();}catch(IOException e){}
		try{if(os!=null)os.close();}catch(IOException e){}
		sc =null;
		is =null;
		os =null;
		keep = false;
		registerFlag = false;
		checkRanKeyFlag = false;
	}
	
	public int Register() throws IOException{
		Log.v(LogTag,"KeyClient register ");
		Ret = 0;//ret value 0->success, 1->error
		// The serial is checked locally first; a failed check returns 1 with mes already set by
		// verifyKey and sends nothing.
		if(verifyKey()){

			// The payload is serial, mail and UUID encrypted with the session key, not with the
			// fixed key used for the greeting.
			String registerInformation = new String(serialNumber)+","+mail+","+ UUID;	
			byte[] helloencode = RC4(registerInformation.getBytes(),key);
			int len = helloencode.length;

			ByteBuffer bb = ByteBuffer.allocate(3+len+9+1);
			String command = "private|"+helloencode.length+"|";
			bb.put(command.getBytes());
			bb.put(helloencode);
			bb.put("|".getBytes());
			String newSendString = "private|"+helloencode.length+"|"+helloencode;
			os.write(bb.array());
			os.flush();
			registerFlag = true;
			long start = System.currentTimeMillis();
			// Waits as startConn does, but for dispatchData to handle the private reply.
			while(registerFlag){
				try{
					if((System.currentTimeMillis()-start)>5000){
						mes = "Timeout.";
						Ret = 1;
						break;
					}
					Thread.sleep(100);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}else{
			Ret =1;
			
		}
		return Ret;
	}
	
	public int unRegister() throws IOException{
		Log.v(LogTag,"KeyClient unregister ");
		Ret = 0;//ret value 0->success, 1->error
		// Same exchange as Register but under the deac head, answered by the deac branch of
		// dispatchData.
		if(verifyKey()){

		String registerInformation = new String(serialNumber)+","+mail+","+ UUID;	
		byte[] helloencode = RC4(registerInformation.getBytes(),key);

		int len = helloencode.length;

		ByteBuffer bb = ByteBuffer.allocate(len+9+1);
		String command = "deac|"+helloencode.length+"|";
		bb.put(command.getBytes());
		bb.put(helloencode);
		bb.put("|".getBytes());
		os.write(bb.array());
		os.flush();
		registerFlag = true;
		long start = System.currentTimeMillis();
		while(registerFlag){
			try{
				if((System.currentTimeMillis()-start)>5000){
					mes = "Timeout.";
					Ret = 1;
					break;
				}
				Thread.sleep(100);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		}else{
			Ret =1;
		}
		return Ret;

		
	}
	
	public String getMessage(){
		return mes;
	}
	
	class NetWorkThread extends Thread{
		@Override
		public void run(){
			netWorkThreadFun();
		}
	}
	
	/**
	 * Treats one read as one frame: the first three '|'-terminated fields are head, decimal length
	 * and payload, and any further fields are ignored. A non-numeric length or fewer than three
	 * fields throws, which the reader loop catches before closing the client.
	 */
	protected void dispatchData(byte[] recData,int len){
		Vector temp =splittoByte(recData,len,'|');
		Log.v(LogTag,"KeyClient receive command!");
		String head = new String((byte[])temp.firstElement());
		temp.removeElementAt(0);
		int length = Integer.valueOf(new String((byte[])temp.firstElement())).intValue();
		temp.removeElementAt(0);
		
		byte[] content = (byte[])temp.get(0);
		temp.removeElementAt(0);
		
		Log.v(LogTag,"head = "+head+" length = "+length+" content = "+content);
		if(head.equals("list")){//one time use random key, random.
			Log.v(LogTag,"KeyClient get list head");
			try{
				// The session key is the payload decrypted with the fixed key, and it is accepted
				// only if its bytes pass checkSum. If decryption throws, the flag stays set and
				// startConn times out.
				key = new String(RC4(content,RC4Key));
				
				if(checkSum(key.getBytes())){
					Ret = 0;//ret value 0->success, 1->error
				}else{
					Ret = 1;//ret value 0->success, 1->error
					mes = "Failed in initial authentication.";
				}
				checkRanKeyFlag = false;
			}catch(Exception e)
			{
				System.out.println("KeyClient decode Error "+ e);
			}
		}else if(head.equals("private")){//connect to server to check serial number work or not
			Log.v(LogTag,"KeyClient get private head");
			
			// The reply is decrypted with the session key and matched as a word. An unknown word
			// whose length differs from the length field gets the retry message, and any other
			// gets a generic one.
			String response = new String(RC4(content,key));
			Log.v(LogTag,"KeyClient get private head content = "+content);
			if(response.equals("success")){
				Ret = 0;//ret value 0->success, 1->error
			}else if(response.equals("fail")){
				Ret = 1;//ret value 0->success, 1->error
				mes = "Failed in authentication.";
			}else if(response.equals("three")){
				Ret = 1;//ret value 0->success, 1->error
				mes = "The key has already been installed over the limitation it can use. Please deregister it from the other device which the key has been installed in.";
			}else if(response.equals("invalid")){
				Ret = 1;//ret value 0->success, 1->error
				mes = "Invalid key.";
			}else if(length!=response.length()){
				Ret = 1;//ret value 0->success, 1->error
				mes = "Response is not correct, please try again.";
			}else{
				Ret = 1;//ret value 0->success, 1->error
				mes = "Other error.";
			}
			// Clearing the flag after Ret and mes are set ends the wait in Register or unRegister.
			registerFlag = false;
		}else if(head.equals("deac")){
			String response = new String(RC4(content,key));
			if(response.equals("success")){
				Ret = 0;//ret value 0->success, 1->error
			}else if(response.equals("fail")){
				Ret = 1;//ret value 0->success, 1->error
				mes = "Failed in authentication.";
			}else if(response.equals("three")){
				Ret = 1;//ret value 0->success, 1->error
				mes = "The key has already been installed over the limitation it can use. Please deregister it from the other device which the key has been installed in.";
			}else if(response.equals("invalid")){
				Ret = 1;//ret value 0->success, 1->error
				mes = "Invalid key.";
			}else if(length!=response.length()){
				Ret = 1;//ret value 0->success, 1->error
				mes = "Response is not correct, please try again.";
			}else{
				Ret = 1;//ret value 0->success, 1->error
				mes = "Other error.";
			}
			registerFlag = false;
		}else{
			Log.e(LogTag,"KeyClient get nuKnow head");
		}

	}
	
	/**
	 * Each read of up to 256 bytes goes to dispatchData as one frame, so a reply split across
	 * reads is not joined. A read returning 0 or -1 sleeps 10 ms and retries. Any exception calls
	 * close, which clears keep and ends the loop.
	 */
	protected void netWorkThreadFun(){
		byte[] recData = new byte[256];
		keep = true;
		while(keep){
			try{
				int len = is.read(recData);
				if(len>0){
					dispatchData(recData,len);
				}else{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				Log.e(LogTag,"KeyClient netWorkThread Error "+e);
				close();
			}
		}
	
	}
	
	/**
	 * Local check: the serial must be 31 bytes with '-' at positions 4, 9, 14 and 19, pass
	 * checkPOC, and pass a checksum over its inner groups. Each failure sets mes and returns
	 * false.
	 */
	public boolean verifyKey(){
		Log.v(LogTag,"KeyClient verifyKey ");
		byte[] tempVerify = new byte[12];
		if(serialNumber.length!=31){
			mes = "The key length is not correct.";
			return false;
		}
		if(!(serialNumber[4]=='-'&&serialNumber[9]=='-'&&serialNumber[14]=='-'&&serialNumber[19]=='-')){
			mes = "The key format is not correct.";
			return false;
		}
		
		if(!checkPOC()){
			return false;
		}
		
		// Bytes 5-8, 10-13 and 15-18, the groups between the first four dashes, form the 12
		// checksum bytes.
		System.arraycopy(serialNumber, 5, tempVerify, 0, 4);
		System.arraycopy(serialNumber,10,tempVerify,4,4);
		System.arraycopy(serialNumber,15,tempVerify,8,4);
		
		if(!checkSum(tempVerify)){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Joins the first four and last four serial bytes, base64-decodes them, and requires the first
	 * two decoded characters to be "MP" and the next two to equal OSType. A decoded string shorter
	 * than 6 characters makes substring throw out of verifyKey.
	 */
	protected boolean checkPOC(){
		byte[] temp = new byte[8];
		System.arraycopy(serialNumber, 0, temp, 0, 4);
		System.arraycopy(serialNumber,27,temp,4,4);;
		
		String DecodeStr = base64Decode(new String(temp));
		String PID = DecodeStr.substring(0, 2);
		String  OSID = DecodeStr.substring(2, 4);
		String EDM = DecodeStr.substring(4, 6);
		if(!PID.equals("MP")){
			mes = "The key is not correct. (PID)";
			Log.v(LogTag,"PID is not correct");
			return false;
		}
		else if(!OSID.equals(OSType)){
			mes = "The key is not correct. (OSID)";
			Log.v(LogTag,"OSID is not correct");
			return false;
		}
		
		return true;
	}
	
	protected boolean checkSerialNum(){
		return true;
	}
	
	/**
	 * Digits add their numeric value and any other byte adds its byte value; the input passes when
	 * the total is a multiple of 88. For example '9','7','A' give 9+7+65 = 81, which fails, and an
	 * empty array gives 0, which passes.
	 */
	protected boolean checkSum(byte[] keybyte){
		int count = 0;
		for(int i=0;i<keybyte.length;i++){
			if(!(keybyte[i]=='0'||keybyte[i]=='1'||keybyte[i]=='2'||keybyte[i]=='3'||keybyte[i]=='4'||keybyte[i]=='5'||keybyte[i]=='6'||keybyte[i]=='7'||keybyte[i]=='8'||keybyte[i]=='9')){
				count+=(int)keybyte[i];
			}else{
				count = count+Integer.valueOf(new String(keybyte,i,1)).intValue();
			}
		}
		return count%88==0 ? true:false;
	}
	
	/**
	 * Cuts the first len bytes at each '|' and returns the bytes before each cut; anything after
	 * the last '|' is dropped. For "list|3|abc|" it yields "list", "3" and "abc".
	 */
	protected Vector splittoByte(byte[] data,int len,char token){
		Vector vec_byte = new Vector();
		int index1 = 0;
		int index2 = 0;
		byte[] temp;
		for(int i=0;i<len;i++){
			if(data[i]=='|'){
				index1 = index2;
				index2 =i;
				temp = new byte[index2-index1];
				System.arraycopy(data, index1, temp, 0, index2-index1);
				// The next field starts just past the separator.
				index2 ++;
				vec_byte.add(temp);
			}
		}
		return vec_byte;
	}
	
	protected Vector split(String str, String token)
	{
		Vector vec_str = new Vector();
		String splitStr = str;
		int index = 0;
		while (index <= splitStr.length())
		{
			index = splitStr.indexOf(token);
			if (index >= 0 || splitStr == "")
			{
				vec_str.addElement(splitStr.substring(0, index));
			}
			else
			{
				vec_str.addElement(splitStr);
				break;
			}
			splitStr = splitStr.substring(index+1);
		}
		return vec_str;
	}

	/**
	 * RC4 key schedule: it starts from the identity permutation of kLen values and swaps each slot
	 * with one chosen by a running sum of box and password bytes, cycling through the password. An
	 * empty password throws ArithmeticException at i % pass.length.
	 */
	private byte[] GetKey(byte[] pass, int kLen)
	{
		byte[] mBox = new byte[kLen];
		for (int i = 0; i < kLen; i++)
			mBox[i] = (byte)i;
		int j = 0;
		for (int i = 0; i < kLen; i++)
		{
			j = (j + (toInt(mBox[i]) + pass[i % pass.length])) % kLen;
			byte temp = mBox[i];
			mBox[i] = mBox[j];
			mBox[j] = temp;
		}
		return mBox;
	}

	/**
	 * Applies the RC4 keystream by XOR, so the same call both encrypts and decrypts; dispatchData
	 * uses it on replies for that reason. A fresh box is built on each call, so every message
	 * starts the keystream over. Null input or a null password returns null.
	 */
	public byte[] RC4(byte[] input, String pass)
	{
		if (input == null || pass == null) return null;
		byte[] output = new byte[input.length];
		byte[] mBox = GetKey(pass.getBytes(), 256);
		// 加密
		int i = 0;
		int j = 0;
		for (int offset = 0; offset < input.length; offset++)
		{
			i = (i + 1) % mBox.length;
			j = (j + toInt(mBox[i])) % mBox.length;
			byte temp = mBox[i];
			mBox[i] = mBox[j];
			mBox[j] = temp;
			byte a = input[offset];
			byte b = mBox[(toInt(mBox[i]) + toInt(mBox[j])) % mBox.length];
			output[offset] = (byte) (a ^ (toInt(b)));
		}

		return output;
	}

	/**
	 * Maps a signed byte to 0..255, for example -1 to 255, so box values can serve as array
	 * indexes.
	 */
	private int toInt(byte b)
	{
		return (b + 256) % 256;
	}
}
