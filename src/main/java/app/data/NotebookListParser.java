/*
 * SAX handler that reads a notebook-list XML file into CacheEntry objects. The constructor parses
 * at once, so getNotebooks() is ready as soon as it returns. Parse errors are printed and
 * swallowed, leaving whatever entries were completed before the error. startElement clears the
 * text buffer and starts a new entry at each notebook tag, and characters accumulates text.
 * endElement copies the buffered text into the matching field of the current entry and adds the
 * entry to the list when notebook closes.
 */
package app.data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NotebookListParser extends DefaultHandler {
	
	private String filePath;
	private Boolean collecting;
	private String text="";
	private ArrayList<CacheEntry>notebooks;
	
	private CacheEntry current;

	public NotebookListParser(String filePath){
		collecting = false;
		this.filePath = filePath;		
		notebooks = new ArrayList<CacheEntry>();
		// Placeholder so that field tags appearing before any notebook element have an entry to
		// write to; it is never added to the list.
		current = new CacheEntry("","","","");
		parseFile();
	}
	
	private void parseFile(){
		// 1. get a new parser factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// Turns off external general and parameter entities so the parser does not load
			// outside resources; if the parser rejects these features, parsing goes on with its
			// defaults.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// the parser does not support turning these features off
		}
		
		try {
			// 2. use the factory to get an actual parser
			SAXParser saxParser = spf.newSAXParser();
			// 3. parse the file with this handler
			saxParser.parse(new File(filePath), this);

		} catch (ParserConfigurationException pce) {
			System.out.println("ParserConfig error: "
					+ pce.getMessage());
		} catch (SAXException se) {
			System.out.println("SAXException : xml not well formed: "+se.getMessage());
		} catch (IOException ie) {
			System.out.println("IO error "
					+ ie.getMessage());
		}
	}
	

	public ArrayList<CacheEntry> getNotebooks(){
		return notebooks;
	}


	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (collecting){
			// SAX may deliver one element's text across several calls, so the pieces are appended
			// rather than assigned.
			text += new String(ch, start, length);
		}		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		collecting = true;
		// This match is case-sensitive, unlike the field tags below; the same entry object is
		// added, and a fresh one is created at the next notebook start tag.
		if (qName.equals("notebook")){
			notebooks.add(current);//add the last one
		}
		// Tags map to fields as follows: bookname to key, description to path, keyword to hash,
		// url to category, vocinfo to voiceFile, vocurl to imageFile, vocfiles to title, and
		// vocstep, vocsize, voczips and vocbase to tag1 through tag4.
		if (qName.equalsIgnoreCase("bookname")){
			current.setKey(text);
		}
		if (qName.equalsIgnoreCase("description")){
			current.setPath(text);
		}
		if (qName.equalsIgnoreCase("keyword")){
			current.setHash(text);
		}
		
		if (qName.equalsIgnoreCase("url")){
			current.setCategory(text);
		}
		if (qName.equalsIgnoreCase("vocinfo")) {
			current.setVoiceFile(text);
		}
		if (qName.equalsIgnoreCase("vocurl")) {
			current.setImageFile(text);
		}
		if (qName.equalsIgnoreCase("vocfiles")) {
			current.setTitle(text);
		}
		if (qName.equalsIgnoreCase("vocstep")) {
			current.setTag1(text);
		}
		if (qName.equalsIgnoreCase("vocsize")) {
			current.setTag2(text);
		}
		if (qName.equalsIgnoreCase("voczips")) {
			current.setTag3(text);
		}
		if (qName.equalsIgnoreCase("vocbase")) {
			current.setTag4(text);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		collecting = true;
		// Text is cleared only at start tags, so a field gets the text since the most recent start
		// tag; e.g. <url>a</url> sets category to "a".
		text= "";
		if (qName.equalsIgnoreCase("notebook")){
			current = new CacheEntry("","","","");
		}
	}

}
