/*
 * Builds a SOAP request from the scan parameters, sends it with HTTP Basic credentials to the
 * server address returned by ReadConfig, and keeps the reply. toYcan drives the round trip and
 * passes the reply bytes to Result, which reads the status fields into instance fields. The
 * getters expose those fields, the raw reply text and the fail flag. They only mean something
 * after toYcan has run on the same instance.
 */
package syrono.medcard;

import biz.source_code.base64Coder.Base64Coder;

import syrono.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapMessage {

/**
 * Set to true by the catch block in toYcan or in Result and never reset, so one failure stays
 * visible for the life of the instance.
 */
boolean fail=false;	
/**
 * Static, so every new instance replaces the one logger that all instances share.
 */
static Logger _logger;
/**
 * Empty until a reply has been transformed to text in toYcan, and then holds the whole reply
 * envelope.
 */
String response;
PrintWriter writer; 
private String ExMsgtext;
private String ExMsgtype;
private String Type;
private String Id;
private String Number;
private String Message;




public SoapMessage() {
		_logger = new Logger(this.getClass().getName());
		response="";
}
		
		
/**
 * Runs the whole exchange in one call. It builds the envelope, prints it, adds the Authorization
 * header, sends it, has Result parse the reply and stores the reply text. Any exception, including
 * a null ImAction, ends in the catch block, which sets fail.
 */
public void toYcan(String ImAction,String ImCode,String ImComment,String ImEinri,String ImOtype,String User,String Pass ){
		 
        SOAPConnection connection = null;
        try {
            // Create SOAP Connection
            SOAPConnectionFactory soapConnFactory = SOAPConnectionFactory.newInstance();
            connection = soapConnFactory.createConnection();

            // Create SOAP Message
            MessageFactory messageFactory = MessageFactory.newInstance();
            
            SOAPMessage message = messageFactory.createMessage();
          
            SOAPPart soapPart = message.getSOAPPart();

            // SOAP Envelope
            SOAPEnvelope envelope = soapPart.getEnvelope();

            // SOAP Body
            SOAPBody body = envelope.getBody();
            SOAPElement bodyElement = body.addChildElement(envelope.createName("YScan","urn","urn:sap-com:document:sap:soap:functions:mc-style"));
           // Making soap Elements
            bodyElement.addChildElement("ImAction").addTextNode(ImAction);
            bodyElement.addChildElement("ImCode").addTextNode(ImCode);
            bodyElement.addChildElement("ImComment").addTextNode(ImComment);
            bodyElement.addChildElement("ImEinri").addTextNode(ImEinri);
            bodyElement.addChildElement("ImOtype").addTextNode(ImOtype);
            
            
           // ImParams always carries exactly one item with an Nm and a Val child, whatever the
           // action.
           SOAPElement param = bodyElement.addChildElement("ImParams").addChildElement("item");
           
            
           // Only the PASSIVE action sends a real parameter, named ARCHID with its value from the
           // configuration. Every other action sends an empty Nm and Val pair.
           if (!ImAction.equals("PASSIVE")){
				           param.addChildElement("Nm").addTextNode("");
						   param.addChildElement("Val").addTextNode("");
				    						
           }else {
			                  param.addChildElement("Nm").addTextNode("ARCHID");
							    try {
							    	
								String archid = ReadConfig.getARCHID();
								param.addChildElement("Val").addTextNode(archid);}
								catch (Exception e) {Main.infoBox("Отсутвует ARCHID в конфигурационном файле", ""); 
								                    param.addChildElement("Val").addTextNode(""); }
							  
           }	
			       		         
          

            // saveChanges makes the message reflect the elements added above before it is printed
            // and sent.
            message.saveChanges(); 

          System.out.println("\nREQUEST:\n");
          message.writeTo(System.out);
          System.out.println();
    
          // Basic credentials are the Base64 of "User:Pass". For example, user "a" and password
          // "b" give "a:b", which encodes to "YTpi".
          String authorization = Base64Coder
                  .encodeString(User + ":"
                          + Pass);
          MimeHeaders hd = message.getMimeHeaders();
        
          hd.addHeader("Authorization", "Basic " + authorization);
          
          
        
          // Send SOAP Message to SOAP Server
            String destination = ReadConfig.getServer();
            // call blocks until the server answers or throws. A throw skips all reply handling and
            // goes to the catch block.
            SOAPMessage reply = connection.call(message, destination);
            
      // Process the SOAP Response
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            Source sourceContent = reply.getSOAPPart().getContent();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Result result = new StreamResult(os);
            // The reply is serialized to bytes first, so that Result can parse it again as its own
            // DOM document.
            transformer.transform(sourceContent, result);
            Result(new ByteArrayInputStream(os.toByteArray()));
    
            Writer outWriter = new StringWriter();
            StreamResult stringResult = new StreamResult(outWriter);
            // The same reply content is serialized a second time, now to text, to fill the
            // response field.
            transformer.transform(sourceContent, stringResult);
    
            System.out.println("\nRESPONSE:\n");
            System.out.println(response = outWriter.toString());
        
            // Closes the connection on the success path only. The catch block does the close when
            // an exception was thrown.
            connection.close();

        } catch (Exception e) {
            _logger.log(e.getMessage());
            Main.infoBox(e.getMessage(), "");
            fail=true; 
            if (connection != null) try { connection.close(); } catch (Exception ce) {_logger.log(ce.getMessage());}
        }
	}
		
		/**
		 * Matches the literal qualified name "n0:YScanResponse", so a reply using another prefix
		 * matches nothing and every field keeps its earlier value. If a named child tag is absent,
		 * item(0) is null and the exception is logged, shown and sets fail.
		 */
		public void Result( InputStream response ){
	 try {
				
			 	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// Server responses never need a DOCTYPE; refuse one to block external entities
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(response);
				doc.getDocumentElement().normalize();
		    	NodeList nList = doc.getElementsByTagName("n0:YScanResponse");
		    	  	   
		    	  // When more than one element matches, each one overwrites the fields in turn, so
		    	  // the last match wins.
		    	  for (int temp = 0; temp < nList.getLength(); temp++) {
		    		  Node nNode = nList.item(temp);
		    		  if (nNode.getNodeType() == Node.ELEMENT_NODE) {
		    			  Element eElement = (Element) nNode;
		    			  ExMsgtype = eElement.getElementsByTagName("ExMsgtype").item(0).getTextContent();
		    			  // On "OK", Type, Id, Number and Message are left untouched and keep
		    			  // their earlier values, which are null on a fresh instance.
		    			  if (!ExMsgtype.equals("OK")) {
		    				  Type = eElement.getElementsByTagName("Type").item(0).getTextContent();
		    				  Id = eElement.getElementsByTagName("Id").item(0).getTextContent();
		    				  Number = eElement.getElementsByTagName("Number").item(0).getTextContent();
		    				  Message = eElement.getElementsByTagName("Message").item(0).getTextContent();
		    			  } 
		    		  }
		    	  } 
	 } catch (Exception e) {_logger.log(e.getMessage());Main.infoBox(e.getMessage(), "");fail=true;} 	
		 
	}
		
		/**
		 * Null until a reply whose ExMsgtype is not "OK" has been read. The same holds for the
		 * three getters below.
		 */
		public String getMessageinExMs() {
			return Message;
		}
		
		public String getNumberinExMs() {
				return Number;
			}
		
		public String getIdinExMs() {
			return Id;
		}
		
		public String getTypeinExMs() {
			return Type;
		}
		
		/**
		 * Null if no reply was parsed or none matched "n0:YScanResponse".
		 */
		public String getExMsgtype() {
			return ExMsgtype;
		}
		
		/**
		 * True after toYcan threw or Result could not read the reply.
		 */
		public boolean getfail() {
			return fail;
		}
		
		
		/**
		 * Empty if toYcan failed before the reply was turned into text.
		 */
		public String getResponse() {
			
			return response;
		}
		
		
}
