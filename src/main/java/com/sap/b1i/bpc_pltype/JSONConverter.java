package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.PLTProperties;
import com.sap.b1i.bizprocessor.PayloadTypeConverter;
import com.sap.b1i.utilities.ExeMessageProvider;
import com.sap.b1i.utilities.SAXDocHandler;
import com.sap.b1i.utilities.UtilException;
import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.io.IOException;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The {@link JSONConverter} converts JSON payloads to XML and back.
 * Two representations are supported:
 * <ul>
 * <li>The ad-hoc format, where the JSON structure is mapped to
 * object / array / string / number / bool / null elements in the
 * namespace "urn:com.sap.b1i.bizprocessor:bizatoms".</li>
 * <li>The ArFic format, where the JSON is an array of objects with the
 * entries "type", "name" and "value" describing XML nodes.</li>
 * </ul>
 * The message property "bpm.adhoc" selects the format; JSON->XML defaults
 * to the ad-hoc format, XML->JSON defaults to the ArFic format.
 * The message property "bpm.encoding" gives the encoding of the JSON text.
 */
public class JSONConverter implements PayloadTypeConverter
{
  /**
   * Implements the XML->JSON conversion. In case of adHoc=true the ad-hoc representation
   * is generated otherwise the ArFic format.
   * <p/>
   * Note: This class can be used MULTIPLE TIMES but not in parallel.
   * Hence SERIALIZE all calls to it.
   */
  private static class JSONSerializer extends SAXDocHandler
  {
    /**
     * Abstract base class of the serialization contexts--bundles the code
     * shared between the {@link JSONArFicContext} and the {@link JSONAdHocContext}.
     */
    private abstract static class JSONContext
    {
      /**
       * Defining if we are at the beginning of a container.
       * Relevant for print list items separated by comma.
       */
      private boolean first;

      /**
       * Used for avoiding the print of commas for comment | text | pi between
       * document children.
       */
      private boolean docLevelFirst = true;

      /**
       * Type of the enclosing JSON construct at the current parser call level.
       */
      protected String type;

      /**
       * {@link java.lang.StringBuffer} where the serialized result is put.
       */
      protected StringBuffer json;

      /**
       * Stack of the contexts of the currently open containers, one per thread: the contexts of a
       * conversion all run on its thread, and conversions on other threads keep their own.
       */
      private static final ThreadLocal<Stack<JSONContext>> contextStacks = ThreadLocal.withInitial(Stack::new);

      protected Stack<JSONContext> contextStack = contextStacks.get();

      /**
       * Ctor.
       *
       * @param sb The {@link java.lang.StringBuffer}...where the serialized result is put.
       */
      private JSONContext(StringBuffer sb)
      {
        first = true;
        type = "";
        json = sb;
      }

      /**
       * Clears the context stack of this thread.
       */
      private static void reset()
      {
        contextStacks.get().clear();
      }

      /**
       * Used to describe whether we are at the first sub item of the
       * current container; the flag is cleared by the call.
       *
       * @return true if no item has been written yet at this level.
       */
      protected boolean isFirst()
      {
        // At document level the flag of the context this is called on (the root) is used.
        // Otherwise the innermost open container's flag is used.
        if (contextStack.isEmpty())
        {
          if (docLevelFirst)
          {
            docLevelFirst = false;
            return true;
          }
          return false;
        }

        JSONContext curr = contextStack.peek();
        boolean ret = curr.first;
        curr.first = false;

        return ret;
      }

      /**
       * Adds an instance for a given recursion level the stack.
       *
       * @param ctx The instance to be pushed on the stack.
       */
      protected void pushContext(JSONContext ctx)
      {
        contextStack.push(ctx);
      }


      /**
       * Removes the {@link JSONContext} instance of the current recursion
       * level.
       */
      protected void popContext()
      {
        if (!contextStack.isEmpty())
        {
          contextStack.pop();
        }
      }

      /**
       * Used to set type of the enclosing JSON construct at the current
       * parser call level.
       *
       * @param type The type name.
       */
      protected void setType(String type)
      {
        if (!contextStack.isEmpty())
        {
          JSONContext curr = contextStack.peek();
          curr.type = type;
        }
      }

      /**
       * Used to get type of the enclosing JSON construct at the current
       * parser call level.
       *
       * @return The type name, or an empty string at document level.
       */
      protected String getType()
      {
        if (contextStack.isEmpty())
        {
          return "";
        } else
        {
          JSONContext curr = contextStack.peek();
          return curr.type;
        }
      }

      /**
       * Used to return a final result string.
       */
      protected String getResult()
      {
        return json.toString();
      }

      /**
       * Escapes the characters which must not appear unescaped in a JSON string.
       *
       * @param in The string to be encoded.
       * @return The encoded string.
       */
      protected String jsonEscape(String in)
      {
        StringBuffer ret = new StringBuffer();
        // With returnDelims true each listed character comes back as a token of its own, and runs
        // of other characters pass through unchanged. That includes control characters not in the
        // list.
        StringTokenizer stk = new StringTokenizer(in, "\"\\/\b\f\n\r\t", true);
        while (stk.hasMoreTokens())
        {
          String cT = stk.nextToken();
          if (cT.equals("\""))
          {
            ret.append("\\\"");
          } else if (cT.equals("\\"))
          {
            ret.append("\\\\");
          } else if (cT.equals("/"))
          {
            ret.append("\\/");
          } else if (cT.equals("\b"))
          {
            ret.append("\\b");
          } else if (cT.equals("\f"))
          {
            ret.append("\\f");
          } else if (cT.equals("\n"))
          {
            ret.append("\\n");
          } else if (cT.equals("\r"))
          {
            ret.append("\\r");
          } else if (cT.equals("\t"))
          {
            ret.append("\\t");
          } else
          {
            ret.append(cT);
          }
        }
        return ret.toString();
      }

      /** Defines abstract interface for implementation by the concrete contexts. */
      abstract void startDocument() throws SAXException;

      /** Defines abstract interface for implementation by the concrete contexts. */
      abstract void endDocument() throws SAXException;

      /** Defines abstract interface for implementation by the concrete contexts. */
      abstract void comment(char[] ch, int start, int len);

      /** Defines abstract interface for implementation by the concrete contexts. */
      abstract void processingInstruction(String target, String data) throws SAXException;

      /** Defines abstract interface for implementation by the concrete contexts. */
      abstract void characters(char[] ch, int start, int len) throws SAXException;

      /** Defines abstract interface for implementation by the concrete contexts. */
      abstract void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException;

      /** Defines abstract interface for implementation by the concrete contexts. */
      abstract void endElement(String uri, String localName, String qName) throws SAXException;

      /** Defines abstract interface for implementation by the concrete contexts. */
      abstract void startCDATA();

      /** Defines abstract interface for implementation by the concrete contexts. */
      abstract void endCDATA();
    }

    /**
     * Implements the XML->JSON generation of the ad-hoc format.
     */
    private static class JSONAdHocContext extends JSONContext
    {
      /**
       * Ctor.
       *
       * @param sb The {@link java.lang.StringBuffer}...where the serialized result is put.
       */
      private JSONAdHocContext(StringBuffer sb)
      {
        super(sb);
      }

      @Override
      void startDocument() throws SAXException
      {
        // The whole document becomes one JSON array of its top-level nodes.
        json.append("[");
      }

      @Override
      void endDocument() throws SAXException
      {
        json.append("]");
      }

      @Override
      void comment(char[] ch, int start, int len)
      {
        // At document level this separates comments and PIs from the root element by commas
        // through the root context's docLevelFirst flag.
        if (!isFirst())
        {
          json.append(",");
        }

        String out = new String(ch, start, len);

        json.append("{\"type\":\"comment\",");
        json.append("\"name\":\"\",");
        json.append("\"value\":\"");
        json.append(jsonEscape(out));
        json.append("\"}");
      }

      @Override
      void processingInstruction(String target, String data) throws SAXException
      {
        if (!isFirst())
        {
          json.append(",");
        }

        json.append("{\"type\":\"processing-instruction\",");
        json.append("\"name\":\"");
        json.append(jsonEscape(target));
        json.append("\",");

        json.append("\"value\":\"");
        json.append(jsonEscape(data));
        json.append("\"}");
      }

      @Override
      void characters(char[] ch, int start, int len) throws SAXException
      {
        // Text outside the root element is dropped.
        if (!contextStack.empty())
        {
          String cT = getType();
          if (cT.length() == 0)
          {
            return;
          }

          if (!isFirst())
          {
            json.append(",");
          }

          String out = new String(ch, start, len);

          json.append("{\"type\":\"text\",");
          json.append("\"name\":\"\",");
          json.append("\"value\":\"");
          json.append(jsonEscape(out));
          json.append("\"}");
        }
      }

      @Override
      void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
      {
        if (!isFirst())
        {
          json.append(",");
        }

        // Pushed before any child is written, so isFirst() from here on reads this element's flag.
        // The "object" type keeps characters() from dropping this element's text.
        pushContext(new JSONAdHocContext(json));
        setType("object");

        json.append("{\"type\":\"element\",");
        json.append("\"name\":\"");
        json.append(jsonEscape(qName));
        json.append("\",");
        json.append("\"value\":[");

        //xmlns
        if (null != uri && uri.length() > 0)
        {
          // The namespace item is written without a leading comma, so this call only clears the
          // element's first flag; the attribute items that follow then get their commas.
          isFirst(); //the namespace item is the first one of the element

          // A qName equal to localName has no prefix, so the URI is declared as the default
          // namespace. Otherwise the prefix is qName less the colon and the local name: "ns:item"
          // with "item" gives 7 - 4 - 1 = 2 characters, "ns".
          if (qName.equals(localName)) //default namespace
          {
            json.append("{\"type\":\"attribute\",");
            json.append("\"name\":\"xmlns\",");
            json.append("\"value\":\"");
            json.append(jsonEscape(uri));
            json.append("\"}");
          } else //namespace
          {
            //prefix is the part of qName before the colon
            String prefix = qName.substring(0, (qName.length() - localName.length()) - 1);

            json.append("{\"type\":\"attribute\",");
            json.append("\"name\":\"xmlns:");
            json.append(jsonEscape(prefix));
            json.append("\",");
            json.append("\"value\":\"");
            json.append(jsonEscape(uri));
            json.append("\"}");
          }
        }

        //attributes
        int len = atts.getLength();

        for (int i = 0; i < len; i++)
        {
          String qaName = atts.getQName(i);
          String laName = atts.getLocalName(i);
          String aUri = atts.getURI(i);
          String value = atts.getValue(i);

          //namespace option
          if (null != aUri && aUri.length() > 0)
          {
            // An attribute with a namespace URI gets its own xmlns:prefix item right before it,
            // once per such attribute, even when the same prefix was declared already. The prefix
            // is derived as for the element.
            if (!isFirst())
            {
              json.append(",");
            }

            //prefix is the part of qaName before the colon
            String prefix = qaName.substring(0, (qaName.length() - laName.length()) - 1);

            json.append("{\"type\":\"attribute\",");
            json.append("\"name\":\"xmlns:");
            json.append(jsonEscape(prefix));
            json.append("\",");
            json.append("\"value\":\"");
            json.append(jsonEscape(aUri));
            json.append("\"}");
          }

          if (!isFirst())
          {
            json.append(",");
          }

          json.append("{\"type\":\"attribute\",");
          json.append("\"name\":\"");
          json.append(jsonEscape(qaName));
          json.append("\",");
          json.append("\"value\":\"");
          json.append(jsonEscape(value));
          json.append("\"}");
        }
      }

      @Override
      void endElement(String uri, String localName, String qName) throws SAXException
      {
        // Closes the "value" array and the element object opened in startElement.
        json.append("]}");

        popContext();
      }

      @Override
      void startCDATA()
      {
      }

      @Override
      void endCDATA()
      {
      }
    }

    /**
     * Implements the XML->JSON generation of the ArFic format.
     */
    private static class JSONArFicContext extends JSONContext
    {
      /**
       * Whether this context is an object, so that entries are written
       * with their names.
       */
      private boolean isObj;

      /**
       * Ctor.
       *
       * @param sb The {@link java.lang.StringBuffer}...where the serialized result is put.
       */
      private JSONArFicContext(boolean isObj, StringBuffer sb)
      {
        super(sb);
        this.isObj = isObj;
      }

      private boolean isObj()
      {
        if (contextStack.isEmpty())
        {
          return false;
        }

        // The cast holds because only JSONArFicContext instances are pushed while this context is
        // in use.
        JSONArFicContext curr = (JSONArFicContext) contextStack.peek();
        return curr.isObj;
      }

      @Override
      void startDocument() throws SAXException
      {
      }

      @Override
      void endDocument() throws SAXException
      {
      }

      @Override
      void comment(char[] ch, int start, int len)
      {
        //in contrast to the JSONAdHocContext simply skip for the
        //ArFic format
      }

      @Override
      void processingInstruction(String target, String data) throws SAXException
      {
        //in contrast to the JSONAdHocContext simply skip for the
        //ArFic format
      }

      @Override
      void characters(char[] ch, int start, int len) throws SAXException
      {
        // Leaf types are stored on the enclosing container's context and reset to "" at their end
        // tag. So only text inside string, number or bool is written, and whitespace between
        // children of object or array is dropped. At document level the stack is empty, setType
        // has no effect, and leaf text is not written.
        if (!contextStack.empty())
        {
          String cT = getType();
          if (cT.length() == 0)
          {
            return;
          }

          if (cT.equals("object"))
          {
            return;
          }

          if (cT.equals("array"))
          {
            return;
          }

          if (cT.equals("null"))
          {
            return;
          }

          String out = new String(ch, start, len);

          if (cT.equals("string"))
          {
            out = jsonEscape(out);
          }

          // Number and bool text is copied raw, so it must already be a JSON literal such as 12.5
          // or true. Only string text is escaped.
          if (cT.equals("number") || cT.equals("string") || cT.equals("bool"))
          {
            json.append(out);
          }
        }
      }

      @Override
      void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
      {
        // Elements in other namespaces and the io wrapper add nothing themselves; their children
        // are still processed.
        if (uri.equals("urn:com.sap.b1i.bizprocessor:bizatoms"))
        {
          if (localName.equals("io"))
          {
            return;
          }

          if (!isFirst())
          {
            json.append(",");
          }

          String name = atts.getValue("name");

          //names are only written inside objects
          if (null != name && isObj())
          {
            json.append("\"");
            json.append(jsonEscape(name));
            json.append("\":");
          }

          if (localName.equals("object"))
          {
            // Each object or array gets its own context, so commas are tracked per container.
            // isObj true makes its members be written as "name":value.
            pushContext(new JSONArFicContext(true, json));
            setType("object");
            json.append("{");
          } else if (localName.equals("array"))
          {
            pushContext(new JSONArFicContext(false, json));
            setType("array");
            json.append("[");
          } else if (localName.equals("string"))
          {
            // Leaves push no context. Their type goes onto the enclosing container and is reset at
            // their end tag.
            setType("string");
            json.append("\"");
          } else if (localName.equals("number"))
          {
            setType("number");
          } else if (localName.equals("bool"))
          {
            setType("bool");
          } else if (localName.equals("null"))
          {
            setType("null");
            json.append("null");
          } else
          {
            // An unknown element of this namespace is written as the string "???".
            json.append("\"???\"");
          }
        }
      }

      @Override
      void endElement(String uri, String localName, String qName) throws SAXException
      {
        if (uri.equals("urn:com.sap.b1i.bizprocessor:bizatoms"))
        {
          if (localName.equals("io"))
          {
            return;
          }

          if (localName.equals("object"))
          {
            json.append("}");
            popContext();
          } else if (localName.equals("array"))
          {
            json.append("]");
            popContext();
          } else if (localName.equals("string"))
          {
            json.append("\"");
            setType("");
          } else if (localName.equals("number"))
          {
            setType("");
          } else if (localName.equals("bool"))
          {
            setType("");
          } else if (localName.equals("null"))
          {
            setType("");
          }
        }
      }

      @Override
      void startCDATA()
      {
      }

      @Override
      void endCDATA()
      {
      }
    }

    /**
     * The principle context.
     */
    private JSONContext ctx = null;

    /**
     * Ctor.
     *
     * @throws UtilException If the XML handler cannot be created.
     */
    private JSONSerializer() throws UtilException
    {
      super(new XMLHandler());
    }

    public void startDocument() throws SAXException
    {
      ctx.startDocument();
    }

    public void endDocument() throws SAXException
    {
      ctx.endDocument();
    }

    public void comment(char[] ch, int start, int len)
    {
      ctx.comment(ch, start, len);
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
      ctx.processingInstruction(target, data);
    }

    public void characters(char[] ch, int start, int len) throws SAXException
    {
      ctx.characters(ch, start, len);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException
    {
      ctx.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
      ctx.endElement(uri, localName, qName);
    }

    public void startCDATA()
    {
      ctx.startCDATA();
    }

    public void endCDATA()
    {
      ctx.endCDATA();
    }

    /**
     * Converts the XML document to JSON using the respective context.
     *
     * @param inDoc The XML document.
     * @param adHoc true for the ad-hoc format, false for the ArFic format.
     * @return The converted JSON structure
     * @throws com.sap.b1i.utilities.UtilException
     *          If processing the XML fails.
     */
    private String processXML(
      byte[] inDoc, boolean adHoc)
      throws UtilException
    {
      try
      {
        // The context stack is kept per thread, so it is cleared before and again in finally; a
        // failed conversion leaves nothing for the next call.
        JSONContext.reset();

        StringBuffer json = new StringBuffer();

        if (adHoc)
        {
          // adHoc true writes each XML node as a {"type","name","value"} object, the form
          // XMLArFicContext reads back. False reads the bizatoms elements that XMLAdHocContext
          // writes.
          ctx = new JSONAdHocContext(json);
        } else
        {
          // The root context is never pushed, and isObj false means top-level values get no name.
          // Several top-level values are only separated by commas, with no enclosing brackets.
          ctx = new JSONArFicContext(false, json);
        }

        process(inDoc);

        return json.toString();
      }
      finally
      {
        ctx = null;
        JSONContext.reset();
      }
    }
  }

  //---------------------------------------------------------------------------

  /**
   * Implements a JSON {@link ContentHandler} to do the
   * JSON->XML generation.
   */
  private static class XMLSerializer implements ContentHandler
  {
    /**
     * The principle parser.
     */
    private JSONParser parser = null;

    /**
     * The principle context.
     */
    private XMLContext ctx = null;

    /**
     * Base class of the JSON->XML contexts.
     */
    private abstract static class XMLContext
    {
      protected JSONParser parser;

      protected XMLTagAssembler ass;

      /**
       * Stack of the contexts of the currently open containers, one per thread: the contexts of a
       * conversion all run on its thread, and conversions on other threads keep their own.
       */
      private static final ThreadLocal<Stack<XMLContext>> contextStacks = ThreadLocal.withInitial(Stack::new);

      protected Stack<XMLContext> contextStack = contextStacks.get();

      /**
       * Ctor.
       *
       * @param ass The XML tag the generated content is appended to.
       */
      private XMLContext(XMLTagAssembler ass, boolean doPush, JSONParser parser)
      {
        this.parser = parser;
        this.ass = ass;

        if (doPush)
        {
          // Only the ad-hoc root context and each ArFic array context push themselves. Nested
          // ad-hoc contexts are pushed by their caller.
          contextStack.push(this);
        }
      }

      /**
       * Clears the context stack of this thread.
       */
      private static void reset()
      {
        contextStacks.get().clear();
      }

      /**
       * Always throws, so code after a call runs only when its check passed. The position is taken
       * from the parser.
       */
      protected void parseStateException(String msg) throws ParseException
      {
        ParseException ex = new ParseException(ParseException.ERROR_UNEXPECTED_EXCEPTION, new IllegalStateException(msg));
        ex.setPosition(parser.getPosition());
        throw ex;
      }

      abstract boolean startArray() throws ParseException, IOException;

      abstract boolean endArray() throws ParseException, IOException;

      abstract boolean startObject() throws ParseException, IOException;

      abstract boolean endObject() throws ParseException, IOException;

      abstract boolean startObjectEntry(String key) throws ParseException, IOException;

      abstract boolean endObjectEntry() throws ParseException, IOException;

      abstract boolean primitive(Object value) throws ParseException, IOException;
    }

    /**
     * Implements the JSON->XML generation for the ad-hoc format.
     */
    private static class XMLAdHocContext extends XMLContext
    {
      private String adHocKey = null;

      private XMLAdHocContext(XMLTagAssembler ass, boolean doPush, JSONParser parser)
      {
        super(ass, doPush, parser);
      }

      @Override
      boolean startArray() throws ParseException, IOException
      {
        if (contextStack.isEmpty())
        {
          parseStateException(eMessages.getMessage(175));
        }

        XMLAdHocContext last = (XMLAdHocContext) contextStack.peek();

        XMLTagAssembler curr = last.ass.attachTag("array");

        // The key of the entry holding this container is kept on the parent context. Items of an
        // array carry no name, since a new array context starts with no key.
        if (last.adHocKey != null)
        {
          curr.appendAttribute("name", last.adHocKey);
        }

        // doPush is false because the push happens here; pushing in the constructor as well would
        // put the context on the stack twice.
        contextStack.push(new XMLAdHocContext(curr, false, parser));

        return true;
      }

      @Override
      boolean endArray() throws ParseException, IOException
      {
        if (contextStack.isEmpty())
        {
          parseStateException(eMessages.getMessage(176));
        }

        // Pops the container's context and closes its tag.
        XMLAdHocContext curr = (XMLAdHocContext) contextStack.pop();

        curr.ass.close();

        return true;
      }

      @Override
      boolean startObject() throws ParseException, IOException
      {
        if (contextStack.isEmpty())
        {
          parseStateException(eMessages.getMessage(175));
        }

        XMLAdHocContext last = (XMLAdHocContext) contextStack.peek();

        XMLTagAssembler curr = last.ass.attachTag("object");

        if (last.adHocKey != null)
        {
          curr.appendAttribute("name", last.adHocKey);
        }

        contextStack.push(new XMLAdHocContext(curr, false, parser));

        return true;
      }

      @Override
      boolean endObject() throws ParseException, IOException
      {
        if (contextStack.isEmpty())
        {
          parseStateException(eMessages.getMessage(176));
        }

        XMLAdHocContext curr = (XMLAdHocContext) contextStack.pop();

        curr.ass.close();

        return true;
      }

      @Override
      boolean startObjectEntry(String key) throws ParseException, IOException
      {
        if (contextStack.isEmpty())
        {
          parseStateException(eMessages.getMessage(175));
        }

        XMLAdHocContext curr = (XMLAdHocContext) contextStack.peek();
        // Kept on the object's context and read by the value that follows; endObjectEntry clears
        // it again.
        curr.adHocKey = key;

        return true;
      }

      @Override
      boolean endObjectEntry() throws ParseException, IOException
      {
        if (contextStack.isEmpty())
        {
          parseStateException(eMessages.getMessage(176));
        }

        XMLAdHocContext curr = (XMLAdHocContext) contextStack.peek();
        curr.adHocKey = null;

        return true;
      }

      @Override
      boolean primitive(Object value) throws ParseException, IOException
      {
        if (contextStack.isEmpty())
        {
          parseStateException(eMessages.getMessage(175));
        }

        XMLAdHocContext last = (XMLAdHocContext) contextStack.peek();

        XMLTagAssembler curr = null;

        if (value == null)
        {
          curr = last.ass.attachTag("null");
        } else
        {
          // json-simple passes String, Boolean, Long, Double or null; any other class yields no
          // tag.
          Class cls = value.getClass();
          String clsName = cls.getName();

          if (clsName.equals("java.lang.String"))
          {
            curr = last.ass.attachTag("string");
          } else if (clsName.equals("java.lang.Boolean"))
          {
            curr = last.ass.attachTag("bool");
          } else if (clsName.equals("java.lang.Double"))
          {
            curr = last.ass.attachTag("number");
          } else if (clsName.equals("java.lang.Long"))
          {
            curr = last.ass.attachTag("number");
          }
        }

        if (curr != null)
        {
          if (last.adHocKey != null)
          {
            curr.appendAttribute("name", last.adHocKey);
          }

          if (value != null)
          {
            // Content is toString(): Long 42 gives "42", Double 1.5 gives "1.5". A null value
            // yields an empty null tag with only the name.
            curr.appendContent(value.toString());
          }

          curr.close();
        }

        return true;
      }
    }

    /**
     * Implements the JSON->XML generation for the ArFic format.
     */
    private static class XMLArFicContext extends XMLContext
    {
      private String type = null;

      private String name = null;

      private StringBuffer value = null;

      /**
       * -1: no type/name/value object open; 0: inside one between entries or in an unknown entry;
       * 1: "type"; 2: "name"; 3: "value".
       */
      private int focus = -1;

      private static final String KEY_TYPE = "type";

      private static final String KEY_NAME = "name";

      private static final String KEY_VALUE = "value";

      private static final String KEY_WEST = "";

      private static final String XML_ELEMENT = "element";

      private static final String XML_ATTRIBUTE = "attribute";

      private static final String XML_COMMENT = "comment";

      private static final String XML_TEXT = "text";

      private static final String XML_PI = "processing-instruction";

      private XMLArFicContext(XMLTagAssembler ass, boolean doPush, JSONParser parser)
      {
        super(ass, doPush, parser);
      }

      @Override
      boolean startArray() throws ParseException, IOException
      {
        if (!contextStack.empty())
        {
          XMLArFicContext curr = (XMLArFicContext) contextStack.peek();

          // A nested array is accepted only as the "value" of an element object. It becomes a
          // child tag named by the "name" entry, so "type" and "name" must come before "value".
          if (inXMLTagValue(curr))
          {
            XMLTagAssembler gutenTag = curr.ass.attachTag(curr.name);

            new XMLArFicContext(gutenTag, true, parser);

            return true;
          } else
          {
            parseStateException(eMessages.getMessage(169));
            return false;
          }
        }

        // A top-level array pushes a context on the root context's assembler.
        new XMLArFicContext(ass, true, parser);

        return true;
      }

      @Override
      boolean endArray() throws ParseException, IOException
      {
        if (!contextStack.empty())
        {
          XMLArFicContext curr = (XMLArFicContext) contextStack.pop();

          curr.ass.close();

          return true;
        } else
        {
          parseStateException(eMessages.getMessage(162));
          return false;
        }
      }

      @Override
      boolean startObject() throws ParseException, IOException
      {
        if (contextStack.empty())
        {
          parseStateException(eMessages.getMessage(170));
        }

        XMLArFicContext curr = (XMLArFicContext) contextStack.peek();

        if (curr.focus != -1)
        {
          //an object must not start while another one is open
          //at the same level
          parseStateException(eMessages.getMessage(168));
        }

        resetXMLConstruct(curr, true);

        return true;
      }

      @Override
      boolean endObject() throws ParseException, IOException
      {
        if (contextStack.empty())
        {
          parseStateException(eMessages.getMessage(171));
        }

        XMLArFicContext curr = (XMLArFicContext) contextStack.peek();

        if (curr.focus == -1) //no object open
        {
          parseStateException(eMessages.getMessage(161));
        }

        if (curr.type == null) //type missing
        {
          parseStateException(eMessages.getMessage(163));
        }

        // An element appends nothing here. Its tag was attached when its value array started, so
        // an element object without an array value leaves no tag.
        if (curr.type.equals(XML_ELEMENT))
        {
          if (curr.name == null) //name missing
          {
            parseStateException(eMessages.getMessage(164));
          }
        } else if (curr.type.equals(XML_ATTRIBUTE))
        {
          if (curr.name == null) //name missing
          {
            parseStateException(eMessages.getMessage(165));
          }

          // The attribute goes onto the assembler of the current context, which is the tag of the
          // element whose value array holds this object.
          curr.ass.appendAttribute(curr.name, curr.value.toString());
        } else if (curr.type.equals(XML_TEXT))
        {
          // An empty text value adds no content.
          if (curr.value.length() > 0)
          {
            curr.ass.appendContent(curr.value.toString());
          }
        } else if (curr.type.equals(XML_PI))
        {
          if (curr.name == null) //name missing
          {
            parseStateException(eMessages.getMessage(166));
          }

          curr.ass.appendPI2(curr.name, curr.value.toString());
        } else if (curr.type.equals(XML_COMMENT))
        {
          curr.ass.appendComment(curr.value.toString());
        } else
        {
          parseStateException(eMessages.getMessage(163) + " " + curr.type);
        }

        // Focus returns to -1 so the next sibling object may start.
        resetXMLConstruct(curr, false);

        return true;
      }

      private void resetXMLConstruct(XMLArFicContext curr, boolean doInit)
      {
        curr.type = null;
        curr.name = null;

        if (doInit)
        {
          curr.value = new StringBuffer();
          curr.focus = 0;
        } else
        {
          //rather clear to make garbage collector's job easy
          curr.value = null;
          curr.focus = -1;
        }
      }

      @Override
      boolean startObjectEntry(String key) throws ParseException, IOException
      {
        if (contextStack.empty())
        {
          parseStateException(eMessages.getMessage(172));
        }

        XMLArFicContext curr = (XMLArFicContext) contextStack.peek();

        if (curr.focus == -1)
        {
          parseStateException(eMessages.getMessage(167));
        }

        if (curr.focus > 0) //Currently in an entry
        {
          parseStateException(eMessages.getMessage(160) + " " + key + " " + curr.focus);
        }

        // Any other key leaves focus at 0. Its primitive value is then ignored, and an array under
        // it is rejected in startArray.
        if (key.equals(KEY_TYPE))
        {
          curr.focus = 1;
        } else if (key.equals(KEY_NAME))
        {
          curr.focus = 2;
        } else if (key.equals(KEY_VALUE))
        {
          curr.focus = 3;
        }

        return true;
      }

      @Override
      boolean endObjectEntry() throws ParseException, IOException
      {
        if (contextStack.empty())
        {
          parseStateException(eMessages.getMessage(173));
        }

        XMLArFicContext curr = (XMLArFicContext) contextStack.peek();

        if (curr.focus == -1)
        {
          parseStateException(eMessages.getMessage(167));
        }

        // Back to 0 so the next entry of the same object may start.
        curr.focus = 0;

        return true;
      }

      @Override
      boolean primitive(Object value) throws ParseException, IOException
      {
        if (contextStack.empty())
        {
          parseStateException(eMessages.getMessage(174));
        }

        XMLArFicContext curr = (XMLArFicContext) contextStack.peek();

        if (curr.focus == -1)
        {
          parseStateException(eMessages.getMessage(167));
        }

        if (curr.focus == 0) //unknown entry key, value is ignored
        {
          return true;
        } else if (curr.focus == 1) //type
        {
          curr.type = value.toString();
        } else if (curr.focus == 2) //name
        {
          curr.name = value.toString();
        } else if (curr.focus == 3) //value
        {
          // Appended as toString(), so 7 becomes "7" and true becomes "true".
          curr.value.append(value.toString());
        }

        return true;
      }

      private boolean inXMLTagValue(XMLArFicContext curr)
      {
        //ctx in XMLtag:
        //the object's type was set to XML_ELEMENT
        //and its value entry is open (focus 3)
        if (null != curr.type && curr.type.equals(XML_ELEMENT) && curr.focus == 3)
        {
          return true;
        }

        return false;
      }
    }

    //---scanner events
    public void startJSON() throws ParseException, IOException
    {
    }

    public void endJSON() throws ParseException, IOException
    {
    }

    public boolean startObject() throws ParseException, IOException
    {
      return ctx.startObject();
    }

    public boolean endObject() throws ParseException, IOException
    {
      return ctx.endObject();
    }

    public boolean startObjectEntry(String key) throws ParseException, IOException
    {
      return ctx.startObjectEntry(key);
    }

    public boolean endObjectEntry() throws ParseException, IOException
    {
      return ctx.endObjectEntry();
    }

    public boolean startArray() throws ParseException, IOException
    {
      return ctx.startArray();
    }

    public boolean endArray() throws ParseException, IOException
    {
      return ctx.endArray();
    }

    public boolean primitive(Object value) throws ParseException, IOException
    {
      return ctx.primitive(value);
    }

    /**
     * Converts the JSON text to XML using the respective context.
     *
     * @param data  The JSON text.
     * @param adHoc true for the ad-hoc format, false for the ArFic format.
     * @return The generated XML structure corresponding to the passed in
     *         JSON text.
     * @throws Exception If parsing or generating fails.
     */
    private String processJSON(String data, boolean adHoc) throws Exception
    {
      try
      {
        XMLContext.reset();

        parser = new JSONParser();

        XMLTagAssembler result;
        if (adHoc)
        {
          //Ad-HOC
          result = new XMLTagAssembler("io", "UTF-8",
            "xmlns=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",
            (data.length() * 3));

          result.appendAttribute("pltype", "json");
          // Produces object/array/string/number/bool/null elements under an io root, the form
          // JSONArFicContext turns back into JSON.
          ctx = new XMLAdHocContext(result, true, parser);
        } else
        {
          //ArFic
          result = new XMLTagAssembler(data.length() * 3, "UTF-8");

          // This root context is not pushed; the first array of the document pushes one on the
          // same assembler.
          ctx = new XMLArFicContext(result, false, parser);
        }

        parser.parse(data, this);

        // Closes the root tag. In the ad-hoc case io stays open during parsing, because the root
        // context is never popped by the JSON events.
        result.close();

        return result.getResult().toString();
      }
      catch (Exception ex)
      {
        throw ex;
      }
      catch (Throwable th)
      {
        // Errors and other non-Exception throwables are wrapped so the caller only sees Exception.
        throw new Exception(th);
      }
      finally
      {
        parser = null;
        ctx = null;

        // Clears the thread's stack even when parsing failed.
        XMLContext.reset();
      }
    }
  }

  //---------------------------------------------------------------------------

  /**
   * The internal emit JSON serializer.
   */
  private JSONSerializer jSer = null;

  /**
   * The internal parse JSON transform service.
   */
  private XMLSerializer xSer = null;

  /**
   * Provides the error messages.
   */
  private static ExeMessageProvider eMessages = new ExeMessageProvider(
    "com.sap.b1i.bizprocessor.BizProcException");

  @Override
  public void afterCreate(PLTProperties props) throws Exception
  {
  }

  @Override
  public void mustDestroy()
  {
  }

  @Override
  public String getMIMEType()
  {
    return "application/json";
  }

  @Override
  public String abbrevNChars()
  {
    return "json";
  }

  @Override
  public String[] getConfigKeys()
  {
    return null;
  }

  @Override
  public synchronized void convertXXX2XML(PayloadTypeConverter.ContentWrapper payload) throws Exception
  {
    // Serializers are created once and reused. synchronized serializes calls on this instance
    // only.
    if (xSer == null)
    {
      xSer = new XMLSerializer();
    }

    String srcEnc = payload.msgProps.getProperty("bpm.encoding");
    if (srcEnc == null)
    {
      srcEnc = "UTF-8";
    }

    //ad-hoc is the default unless bpm.adhoc is "false"
    boolean adHoc = true;
    // Only the exact string "false" switches, so "False" or "FALSE" keep the ad-hoc format.
    String adHocStr = payload.msgProps.getProperty("bpm.adhoc");
    if (null != adHocStr && adHocStr.equals("false"))
    {
      adHoc = false;
    }

    // Decoded with bpm.encoding, or UTF-8 when unset; an unknown charset name makes this throw.
    String inData = new String(payload.MSGpayload, srcEnc);

    String outData = xSer.processJSON(inData, adHoc);

    // The output is always UTF-8 bytes, matching the encoding handed to the assembler.
    byte[] retB = outData.getBytes("UTF-8");
    payload.MSGpayload = retB;
  }

  @Override
  public synchronized String convertXML2XXX(PayloadTypeConverter.ContentWrapper payload) throws Exception
  {
    if (jSer == null)
    {
      jSer = new JSONSerializer();
    }

    //ArFic is the default unless bpm.adhoc is "true"
    boolean adHoc = false;
    // Only the exact string "true" switches, so "TRUE" keeps the default. With both defaults,
    // JSON->XML writes bizatoms elements and XML->JSON reads them, so a default round trip
    // matches.
    String adHocStr = payload.msgProps.getProperty("bpm.adhoc");
    if (null != adHocStr && adHocStr.equals("true"))
    {
      adHoc = true;
    }

    String outStr = jSer.processXML(payload.MSGpayload, adHoc);

    String dstEnc = payload.msgProps.getProperty("bpm.encoding");

    if (dstEnc == null)
    {
      dstEnc = "UTF-8";
    } else
    {
      // Upper-cased with Locale.ENGLISH so the result does not depend on the default locale:
      // "utf-8" becomes "UTF-8".
      dstEnc = dstEnc.toUpperCase(Locale.ENGLISH);
    }

    byte[] outData = outStr.getBytes(dstEnc);
    payload.MSGpayload = outData;

    // The BOM is added after encoding and chosen for the same encoding.
    if (TxtConverter.shallPrependBOM(payload))
    {
      TxtConverter.prependBOM(payload, dstEnc);
    }

    // The caller gets the encoding the bytes were actually written in.
    return dstEnc;
  }
}
