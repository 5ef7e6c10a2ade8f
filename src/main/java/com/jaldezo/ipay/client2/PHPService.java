/*
 * Runs a TCP server that handles each accepted connection on its own thread. main reads the key
 * path, log path and port from the arguments, loads the buffer size and timeout through Resource,
 * then loops on accept. Each handler reads one block from its socket and passes it to a CShroff2
 * built from keyPath and logPath. It then writes back either the resulting text or an
 * <error_code>/<error_msg> string and closes the socket. The static settings are written once in
 * main before any thread starts, and after that they are only read.
 */
package com.jaldezo.ipay.client2;

import ipgclient2.CShroff2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PHPService implements Runnable{
  private static final String SOURCE_TAG = " == > com.jaldezo.ipay.client2.PHPService.java : ";

  /**
   * Set from the -port argument by printUsage; the fields below are filled by printUsage or
   * loadResourceSettings before the server socket is opened.
   */
  private static int listenPort = 0;
  private static int readBufferSize = 0;
  private static int socketWriteTimeOut = 0;
  private static String keyPath = "";
  private static String logPath = "";
  /**
   * Constructing this loads the properties that every getValueFor lookup in this class reads, so
   * it must exist before the first message or date is produced.
   */
  private static Resource resource = null;

  private Socket clientSocket = null;

public static void main(String args[]) throws Exception {
    String sMtdName = "main(args)";
    // printUsage both checks the arguments and stores keyPath, logPath and listenPort, so it must
    // run before anything that uses them.
    if (!printUsage(args)) {
      System.exit(0);
    }
    resource=new Resource();
    if (loadResourceSettings() == false) {
      System.out.println("Failed load settings from Resource.properties file.");
      System.exit(0);
    }
    ServerSocket server = new ServerSocket(listenPort);
    printCopyright();
    // Accepts forever, and each connection gets its own PHPService and thread, so a slow client
    // does not hold up later accepts.
    while (true) {
      Socket socket = server.accept();
      PHPService handler = new PHPService(socket);
      Thread thread = new Thread(handler);
      thread.start();
    }
  }

private static void printCopyright() {
	String sMtdName = "printCopyright()";
	String today = PHPService.getDate();
	System.out.println(resource.getValueFor(Const.PHP_SERVICE_COPYRIGHT_STATEMENT_1));
    System.out.println(resource.getValueFor(Const.PHP_SERVICE_COPYRIGHT_STATEMENT_2));
    System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_1) + today);
    System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_2) + listenPort);
    System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_8) + keyPath);
    System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_9) + logPath);
  }

public static String getDate() {
	String sMtdName = "getDate()";
	Date today = new Date();
    // The pattern comes from the properties; if the key is missing the lookup gives null and the
    // SimpleDateFormat constructor throws.
    SimpleDateFormat format = new SimpleDateFormat(resource.getValueFor(Const.PHP_SERVICE_COPYRIGHT_DATE_FORMAT));
	String sDay = format.format(today);
	return(sDay);
  }

public PHPService(Socket request) {
    clientSocket = request;
  }

public void run() {
	String sMtdName = "run()";
    try {
    	String sToday = getDate();
        System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_3)+sToday);
        System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_4));
        // handleRequest closes the socket itself. An IOException thrown from it skips the closing
        // banner and is reported below.
        handleRequest();
        sToday=getDate();
        System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_5) + sToday);
        System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_6));
        System.out.println("");
    }catch(IOException ioe) {
  	System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_7) + ioe.getMessage());
        ioe.printStackTrace();
    }
  }

  /**
   * Reads a single request block of up to readBufferSize bytes from the client.
   */
  private byte[] getInputString() {
	  String sMtdName = "getInputString()";
	  BufferedInputStream bufferedInputStream = null;
	  ByteArrayOutputStream byteArrayOutputStream = null;

	  try {
		  bufferedInputStream = new BufferedInputStream(clientSocket.getInputStream());
		  byteArrayOutputStream = new ByteArrayOutputStream();
		  byte[] baInputData = new byte[readBufferSize];

		  // Only one read is made, so the request is whatever bytes this first read returns, up to
		  // readBufferSize.
		  int iNoofBytesRead = bufferedInputStream.read(baInputData, 0, readBufferSize);

		  System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_10)+iNoofBytesRead);

		  // read returns -1 at end of stream; then nothing is copied and an empty array is
		  // returned.
		  if (iNoofBytesRead > 0) {
			  byteArrayOutputStream.write(baInputData, 0, iNoofBytesRead);
		  }

	  }catch(IOException ioe) {
		  System.out.println("IOException occurred in reading request. ");
		  ioe.printStackTrace();
	  }

	  return byteArrayOutputStream.toByteArray();

  }

  public int writeToLink(Socket sock, byte[] baBytestoWrite) {
	  String sMtdName = "writeToLink(sock, baBytestoWrite)";

	  int iTotalBytesWritten=0;
	  DataOutputStream dataOutputStream = null;

	  // An empty payload is never sent and reports 0 bytes written; handleRequest reaches this
	  // when an exception left its reply empty.
	  if (baBytestoWrite.length==0) {
		  System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_11));
		  return iTotalBytesWritten;
	  }

	  try {

		  sock.setSoTimeout(socketWriteTimeOut);

		  dataOutputStream = new DataOutputStream(sock.getOutputStream());

		  try {
			  dataOutputStream.write(baBytestoWrite, 0, baBytestoWrite.length);
			  dataOutputStream.flush();
			  // The count is set only after the write succeeds, so every failure path returns 0.
			  iTotalBytesWritten=baBytestoWrite.length;
			  dataOutputStream.flush();
		  }catch(IOException ioe) {
			  System.out.println("IOException occurred 1. Failed to send response to client. ");
			  ioe.printStackTrace();
		  }
	  }catch(SocketException se) {
		  System.out.println("SocketException occurred. Failed to send response to client. ");
		  se.printStackTrace();
	  }catch(IOException ioe) {
		  System.out.println("IOException occurred 2. Failed to send response to client. ");
		  ioe.printStackTrace();
	  }finally {
		  try {
			  if (dataOutputStream != null) {
				  dataOutputStream.flush();
			  }
		  }catch(IOException ioe) {
			  System.out.println("IOException occurred 3. Failed to send response to client. ");
			  ioe.printStackTrace();
		  }
	  }

	  return iTotalBytesWritten;
  }


  private void handleRequest() throws IOException{
	  String sMtdName = "handleRequest()";
	  // Bytes are decoded with the platform default charset, and the reply is encoded the same way
	  // before it is written.
	  String sInputMessage = new String(getInputString());
	  String sOutputMessage="";

	  try {
		  // A fresh CShroff2 is built per request; a nonzero error code right after construction
		  // sends its code and message instead of processing the input.
		  CShroff2 cShroff2 = new CShroff2(keyPath, logPath);
		  int iResult = cShroff2.getErrorCode();
		  if (iResult==0) {
			  // A <req>...</req> message is a plain-text invoice to encrypt; anything else must be a hex encrypted receipt
			  if(sInputMessage.indexOf("<req>")>=0 && sInputMessage.lastIndexOf("</req>")>sInputMessage.indexOf("<req>")) {
				  System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_12));
				  // For "<req>a</req>" the opening tag is at 0 and the closing tag at 6, so this
				  // branch is taken; the whole message, tags included, is passed on.
				  iResult = cShroff2.setPlainTextInvoice(sInputMessage);
				  if (iResult==0) {
					  sOutputMessage = cShroff2.getEncryptedInvoice();
				  }else {
					  sOutputMessage =  "<error_code>"+cShroff2.getErrorCode() + "</error_code>" +
									"<error_msg>" +cShroff2.getErrorMsg() + "</error_msg>";
				  }
			  }else {
				  try {
					  // Parsed only to check that the text is hexadecimal, and the value is
					  // discarded. "1a2F" passes, while "xyz" or an empty message throws and
					  // produces error code -100.
					  new BigInteger(sInputMessage, 16);
					  System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_13));
					  iResult = cShroff2.setEncryptedReceipt(sInputMessage);
					  if (iResult==0) {
						  sOutputMessage = cShroff2.getPlainTextReceipt();
					  }else {
						  sOutputMessage =  "<error_code>"+cShroff2.getErrorCode() + "</error_code>" +
						  			"<error_msg>" +cShroff2.getErrorMsg() + "</error_msg>";
					  }
				  } catch (NumberFormatException nfe) {
					  System.out.println(resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_14));
					  sOutputMessage = "<error_code>"+ -100+"</error_code><error_msg>" +resource.getValueFor(Const.PHP_SERVICE_USER_STATEMENT_14)+"</error_msg>";
				  }
			  }
		  }else {
			  sOutputMessage =  "<error_code>"+cShroff2.getErrorCode() + "</error_code>" +
			  			"<error_msg>" +cShroff2.getErrorMsg() + "</error_msg>";
		  }
	  }catch(Exception e) {
		  e.printStackTrace();
	  }
	  writeToLink(clientSocket, sOutputMessage.getBytes());
	  if (clientSocket!=null) clientSocket.close();
  }

  private static boolean loadResourceSettings() {
	  String sMtdName = "loadResourceSettings()";
	  boolean bResult=false;

	  try {
		  String sReadBufferSize=resource.getValueFor(Const.PHP_SERVICE_SERVER_READ_BUFFER_SIZE);
		  String sSocketWriteTimeOut=resource.getValueFor(Const.PHP_SERVICE_SERVER_SOCKET_WRITE_TIME_OUT);

		  // A missing key gives null, which parseInt rejects; the exception makes this method
		  // return false and main exits.
		  readBufferSize=Integer.parseInt(sReadBufferSize);
		  socketWriteTimeOut=Integer.parseInt(sSocketWriteTimeOut);

		  bResult=true;
	  }catch(Exception e) {
		  System.out.println("Exception occurred. ");
		  e.printStackTrace();
	  }

	  return bResult;
  }

public static boolean printUsage(String args[]) {
    boolean bResult=false;
    String sListeningPort = "";

    // Fewer than three arguments are replaced by {"help"}, which fails the -keypath check below,
    // prints the usage text and returns false.
    if (args.length < 3) {
      System.out.println("");
      System.out.println("Insufficient Arguements. ");
      System.out.println("");
      args = new String[]{"help"};
    }

    // The switches must come in this exact order, each with its value attached and no space:
    // "-port55555" leaves "55555", which parses to 55555.
    if (args[0].startsWith("-keypath")) {
      keyPath=args[0].substring("-keypath".length(), args[0].length());
      if (args[1].startsWith("-logpath")) {
        logPath = args[1].substring("-logpath".length(), args[1].length());
        if (args[2].startsWith("-port")) {
          sListeningPort = args[2].substring("-port".length(), args[2].length());
          try {
            listenPort = Integer.parseInt(sListeningPort);
            bResult = true;
            return bResult;
          } catch (Exception e) {
            System.out.println("");System.out.println("");
            System.out.println("Port must be a number between 50000 and 60000");
            System.out.println("");System.out.println("");
            return bResult;
          }
        }
        // A missing -port switch falls through to the help branch, like the other mismatches.
        args[0] = "help";
      }else {
        args[0] = "help";
      }
    }else {
      args[0] = "help";
    }

    if (args[0].equalsIgnoreCase("help")) {
      System.out.println("Usage :");
      System.out.println("    StartService.bat -keypath<Folder Path for Security Keys> -logpath<Folder Path for Log Files> -port<Listening Port>");
      System.out.println("");
      System.out.println("-keypath, -logpath, -port switches are case sensitive.");
      System.out.println("");System.out.println("");
      System.out.println("Eg (Windows):");
      System.out.println("    StartService.bat -keypathC:\\\\MyKeys\\\\ -logpathC:\\\\MyKeys\\\\Log\\\\ -port55555");
      System.out.println("");System.out.println("Eg (UNIX):");
      System.out.println("    ./StartService.sh -keypath/MyKeys/ -logpath/MyKeys/log/ -port55555");
      System.out.println("");
    }
    return bResult;
  }
}
