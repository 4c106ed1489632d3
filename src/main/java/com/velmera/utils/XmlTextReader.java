package com.velmera.utils;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One shared SAX reader and all parse state are static, so every parse is serialized under
 * _objSync. There are two modes: GetElementValue returns the text of one named element, and
 * ParseDocument passes every event to an ElementHandler.
 */
public class XmlTextReader extends DefaultHandler
{
    public interface ElementHandler
    {
        void BeginElement(int iLevel, String strName, Attributes objAttrs);
        void EndElement(int iLevel, String strName);
        void ElementData(int iLevel, char[] objData, int iStart, int iLength);

    } // ElementHandler

    /**
     * Thrown from endElement to stop the SAX parse once the target element closes. GetElementValue
     * catches it as normal completion.
     */
    private class ParseCompleteException extends SAXException
    {
        private static final long serialVersionUID = 0L;
    } // ParseCompleteException

    public static final int SUCCESS = 0;
    /**
     * These values are negative, so they never equal a real element depth (0 and up). They also
     * serve as markers in _iTargetElemLev.
     */
    public static final int PARSE_COMPLETE = -1;
    public static final int ITEM_NOT_FOUND = -2;
    public static final int PARSE_FAILED = -3;
    public static final int INIT_FAILED = -99;


    private static int _iStatus;
    private static int _iElementLevel;
    private static int _iTargetElemLev;
    private static String _strTargetValue;
    private static String _strTargetElement;
    private static String _strException;
    private static XmlTextReader _objThis = null;
    private static Object _objSync = new Object();
    private static XMLReader _objXMLReader = null;
    private static ElementHandler _objHndler = null;

    public class ParseStatus
    {
        public int iStatus;
        public String strError;
    } // ParseStatus

    /**
     * Runs at most once, from Initialize. If setup fails, _objThis is still assigned, so there is
     * no retry. INIT_FAILED then stays in _iStatus and every later call reports it.
     */
    private XmlTextReader()
    {
        super();

        try
        {
            SAXParserFactory objSPF;
            SAXParser objSP;

            // setup the XML reader...
            objSPF = SAXParserFactory.newInstance();
            objSPF.setNamespaceAware(true);
            objSP = objSPF.newSAXParser();
            _objXMLReader = objSP.getXMLReader();

            // don't resolve external entities...
            try
            {
                // A parser that rejects these features keeps its own defaults and parsing
                // continues.
                _objXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                _objXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } // try
            catch (SAXException ex)
            {
                // the parser doesn't support these features...
            } // catch

            // tell it to use us as the XML handler...
            _objXMLReader.setContentHandler(this);

            _strException = "";
            _iStatus = SUCCESS;
        } // try
        catch (Throwable ex)
        {
            _iStatus = INIT_FAILED;
            _strException = ex.getMessage();
        } // catch
    } // constructor

    /**************************************************************
     * Initialize()
     * Sets up the class object's state...
     **************************************************************/
    private static void Initialize()
    {
        // grab our lock on this call...
        synchronized(_objSync)
        {
            // make sure we are not already initialized...
            if (_objThis == null)
            {
                _objThis = new XmlTextReader();
            } // if
        } // synchronized
    } // Initialize

    /**
     * Returns the text found directly inside the first element whose local name matches strName,
     * ignoring case. Text of nested children is left out: for "<a><b>x<c>y</c>z</b></a>" and "b"
     * the result is "xz". If no element matches, the result is "" with status SUCCESS. A null
     * strXML makes getBytes throw inside the try, which gives PARSE_FAILED.
     */
    public static String GetElementValue(String strXML, String strName, ParseStatus objStatus)
    {
        // tell it to perform initialization if
        // this is the first time we've been called...
        Initialize();

        // grab our lock on this call...
        synchronized(_objSync)
        {
            // did the Initialize() work?...
            if (_iStatus != INIT_FAILED)
            {
                // yes, so setup state and perform the parsing...
                ResetState(strName);
                // Matching is done by the callbacks below, which use the state just reset.
                try
                {
                    // feed the default reader our XML stream...
                    _objXMLReader.parse(new InputSource(new ByteArrayInputStream(strXML.getBytes("UTF-8"))));
                } // try
                catch (ParseCompleteException ex)
                {
                    // nothing to do here...
                } // catch
                catch (Throwable ex)
                {
                    // set status...
                    _iStatus = PARSE_FAILED;
                    _strException = ex.getMessage();
                } // catch
            } // if

            // do we have a place to store the status?...
            if (objStatus != null)
            {
                // yes, so set it...
                objStatus.iStatus = _iStatus;
                // The status and value are copied while the lock is still held, because the next
                // call overwrites these shared fields.
                objStatus.strError = _strException;
            } // if

            // return the string value extracted from the XML...
            return _strTargetValue;
        } // synchronized
    } // GetElementValue

    /**
     * A null handler returns PARSE_FAILED without parsing. The handler's callbacks run while
     * _objSync is held, so a callback must not start another parse: the reader and its state are
     * shared.
     */
    public static int ParseDocument(String strXML, ElementHandler objHndler)
    {
        // keep track of our status...
        int iStatus = PARSE_FAILED;

        // tell it to perform initialization if
        // this is the first time we've been called...
        Initialize();

        // do we have an element handler?...
        if (objHndler != null)
        {
            // grab our lock on this call...
            synchronized(_objSync)
            {
                // did the Initialize() work?...
                if (_iStatus != INIT_FAILED)
                {
                    // yes, so setup state and perform the parsing...
                    ResetState("");
                    // Assigned after ResetState, because ResetState clears the handler.
                    _objHndler = objHndler;

                    try
                    {
                        // feed the default reader our XML stream...
                        _objXMLReader.parse(new InputSource(new ByteArrayInputStream(strXML.getBytes("UTF-8"))));
                    } // try
                    catch (Throwable ex)
                    {
                        // set status...
                        _iStatus = PARSE_FAILED;
                        _strException = ex.getMessage();
                    } // catch
                } // if

                // set the return code...
                iStatus = _iStatus;
            } // synchronized
        } // if

        return iStatus;
    } // ParseDocument

    /**
     * The level starts at -1 so the root element is depth 0.
     */
    private static void ResetState(String strName)
    {
        _iStatus = SUCCESS;
        _iTargetElemLev = ITEM_NOT_FOUND;
        _iElementLevel = -1;
        _strTargetElement = strName;
        _strTargetValue = "";
        _objHndler = null;
    } // ResetState

    @Override
    public void startDocument() throws SAXException
    {
        // call the base class...
        super.startDocument();
    } // startDocument

    /**
     * Raises the depth before the match test, so the stored level is this element's own depth.
     * Only the first match is recorded.
     */
    @Override
    public void startElement(String strURI, String strLocalName, String strName, Attributes objAttrs) throws SAXException
    {
        // call the base class...
        super.startElement(strURI, strLocalName, strName, objAttrs);

        // increment the element level...
        _iElementLevel++;

        // is this the specified element?...
        if (strLocalName.equalsIgnoreCase(_strTargetElement) == true)
        {
            // have we not found the element yet?
            if (_iTargetElemLev == ITEM_NOT_FOUND)
            {
                // yes, store the depth at which the target element was found...
                _iTargetElemLev = _iElementLevel;
            } // if
        } // if

        // do we have a handler?...
        if (_objHndler != null)
        {
            // yes, so notify the handler to begin processing the element...
            _objHndler.BeginElement(_iElementLevel, strLocalName, objAttrs);
        } // if
    } // startElement

    /**
     * In value mode the check runs before the decrement, so it compares the depth of the element
     * being closed.
     */
    @Override
    public void endElement(String strURI, String strLocalName, String strName) throws SAXException
    {
        // call the base class...
        super.endElement(strURI, strLocalName, strName);

        // do we not have a handler?...
        if (_objHndler == null)
        {
            // is this the end of the specified element?...
            if (_iElementLevel == _iTargetElemLev)
            {
                // have we encountered the target element?
                if (strLocalName.equalsIgnoreCase(_strTargetElement) == true)
                {
                    ///...yes, so exit all reading of the XML document...
                    _iTargetElemLev = PARSE_COMPLETE;
                    // Throwing here skips the decrement below, which is fine because parsing
                    // stops.
                    throw new ParseCompleteException();
                } // if
            } // if
        } // if

        // decrement the element level...
        _iElementLevel--;

        // do we have a handler?...
        if (_objHndler != null)
        {
            // we do, so notify the handler that it's done processing the element...
            _objHndler.EndElement(_iElementLevel, strLocalName);
        } // if
    } // endElement

    /**
     * The parser may report one text run in several chunks, so the value is appended to, not
     * replaced.
     */
    @Override
    public void characters(char objData[], int iStart, int iLength) throws SAXException
    {
        // call the base class...
        super.characters(objData, iStart, iLength);

        // do we have a handler?...
        if (_objHndler != null)
        {
            // yes, so notify the handler to process the supplied data...
            _objHndler.ElementData(_iElementLevel, objData, iStart, iLength);
        } // if
        else
        {
            // no, so do things as usual...

            // is this the level that the user wants?...
            if (_iTargetElemLev == _iElementLevel)
            {
                // yes, so add the encountered substring to our stored value...
                _strTargetValue += new String(objData, iStart, iLength);
            } // if
        } // if
    } // characters

} // class
