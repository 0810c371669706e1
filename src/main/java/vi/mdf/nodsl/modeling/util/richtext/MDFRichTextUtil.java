/*
 * Converts between plain strings or HTML fragments and MDFRichText values whose content is an ODF
 * content.xml, and reads such rich texts back as HTML bodies, plain text or files on disk.
 * Creation runs the text through parseText or parseNodes into a list of paragraphs made of
 * TextContent runs; createDocument then fills a fresh copy of the bundled content.xml template and
 * hands the DOM, with a simple HTML preview, to the rich text creator from MDFLegacyUtilActivator.
 * HTML fragments can instead go through visitHTMLTagsRecursively, which maps p, div and br to ODF
 * paragraphs and line breaks. The append helpers reparse a stored content.xml, add paragraphs,
 * links or another rich text's body, and build a new rich text from the result. Shared static
 * state is the parsed template with its builder, created lazily under a lock, and a temporary
 * directory of cached .odt files made when the class loads.
 */
package vi.mdf.nodsl.modeling.util.richtext;

import aquintos.commonresources.io.SequenceReader;
import aquintos.commonresources.utils.HTMLColor;
import aquintos.log.Log;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.filesupport.richtext.StorableRichText;
import aquintos.utilities.Pair;
import aquintos.utilities.fileaccess.FileUtil;
import aquintos.utilities.status.ResultStatus;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.AttributeKey;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator;
import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;
import vi.mdf.nodsl.modeling.util.xmi.XMLSupport;
import vi.status.nodsl.base.IResultStatus;

/**
 * Every member is static, so the template cache, the shared document builder and the temporary
 * .odt cache directory are single instances seen by every caller in the process.
 */
@Keep
@KeepPublicProtectedClassMembers
public class MDFRichTextUtil {

	/**
	 * Element and attribute names of the ODF content.xml DOM. The parsers here are not
	 * namespace-aware, so prefixed names such as "text:p" are matched as plain tag names, prefix
	 * included.
	 */
	private static final String ODF_LINE_BREAK = "text:line-break";
	private static final String STANDARD_STYLE_NAME = "Standard";
	private static final String HTML_DIV = "div";
	private static final String HTML_P = "p";
	private static final String HTML_BR = "br";
	/**
	 * Marker text that generateEmptyRichText sends through the normal creation path and then
	 * deletes again, so the result keeps the template's structure without a paragraph holding the
	 * marker.
	 */
	private static final String REMOVE_PLACEHOLDER = "REMOVE_PLACEHOLDER";
	private static final String OFFICE_TEXT = "office:text";
	private static final String OFFICE_BODY = "office:body";
	private static final String TEXT_STYLE_NAME = "text:style-name";
	private static final String TEXT_SPAN = "text:span";
	private static final String TEXT_P = "text:p";
	private static final String TEXT_C = "text:c";
	private static final String TEXT_H = "text:h";
	private static final String TEXT_S = "text:s";
	private static final String SLASH = "/";
	private static final String EMPTY_STRING = "";
	private static final String TAB = "\t";
	private static final String NEW_LINE = "\n";

	/**
	 * The declared charset is UTF-8, which matches the bytes createSimpleHtml writes, so
	 * findEncoding reads "utf-8" back from a preview built here.
	 */
	private static final String HTML_START = "<!DOCTYPE html>"
			+ "<html>"
			+ "<head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"/></head>"
			+ "<body>";
	private static final String HTML_END = "</body></html>";
	private static final String HTML_BREAK = "<br/>";

	/**
	 * Case-insensitive, and the dot also matches line breaks. The lazy part skips the BODY tag's
	 * attributes and the greedy group runs to the last closing BODY tag, e.g. "<html><body
	 * class=x>Hi<br/></body></html>" gives group 1 = "Hi<br/>".
	 */
	private static Pattern _pattern = Pattern.compile( "(?s)(?i)<BODY.*?>(.*)</BODY>" );
	/**
	 * Matches an IMG tag whose SRC is a double-quoted bare name.ext made of word characters,
	 * preceded by one space. Example: <IMG WIDTH=10 SRC="pic.png" ALT=x> gives attributes1 "
	 * WIDTH=10", file "pic", ext "png", attributes2 " ALT=x". A SRC holding a path, a hyphen or
	 * single quotes does not match, so such tags stay as they are.
	 */
	private static final Pattern IMG_PATTERN = Pattern.compile("<IMG(?<attributes1>[^>]*) SRC=\"(?<file>\\w*)\\.(?<ext>\\w*)\"(?<attributes2>[^>]*)>", Pattern.CASE_INSENSITIVE);

	/**
	 * Stays null if creating the directory failed at class load; every cache method then does
	 * nothing or returns null.
	 */
	private static File _tempCache = null;

	/**
	 * Used both for HTML fragments and for the template; the HTML paths create a new builder from
	 * it on each call.
	 */
	private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY;
	/**
	 * Created on first use in createDocumentFromContentXMLTemplate and reused only under that
	 * method's lock.
	 */
	private static DocumentBuilder DOCUMENT_BUILDER;
	/**
	 * Parsed template, kept for the life of the class; callers only ever get deep copies of it, so
	 * edits never reach this instance.
	 */
	private static Document EMPTY = null;

	static {
		// Directory prefix "odt-temp-cache". deleteOnExit removes a directory only if it is empty
		// at exit; cacheTempFile registers each cached file later, and exit deletion runs in
		// reverse registration order, so the files go first and the directory can follow.
		try {
			Path path = Files.createTempDirectory( "odt-temp-cache" );
			_tempCache = path.toFile( );
			_tempCache.deleteOnExit( );
		}
		catch ( IOException e ) {
			Log.logException( "", e );
		}
		// Non-namespace-aware and non-validating, so prefixed ODF tag names stay literal and no
		// DTD is checked.
		DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance( );
		DOCUMENT_BUILDER_FACTORY.setNamespaceAware( false );
		DOCUMENT_BUILDER_FACTORY.setValidating( false );

	}

	/**
	 * Returns null for a null rich text, unlike getHTMLBodySafely, which returns an empty string.
	 */
	public static String getPlainTextSafely(final MDFRichText mdfRichText) {
		if ( mdfRichText != null ) {
			return mdfRichText.getPlainText( );
		}
		return null;
	}

	/**
	 * Collects all rich text attributes belonging to the current object or to all descendant
	 * objects, grouped by their owner.
	 *
	 * @param root Object to search in (including descendants)
	 * @return A Map from each owner to its rich text attributes
	 */
	public static Map<MDFObject, Map<AttributeKey, MDFRichText>> collectAllRichTextOfTreeWithOwner(final MDFObject root) {
		// No filter, so every rich text of every object in the tree is collected.
		return collectAllRichTextOfTreeWithOwner( root, null );
	}

	/**
	 * Collects all rich text attributes belonging to the current object or to all descendant
	 * objects, grouped by their owner.
	 *
	 * @param root        Object to search in (including descendants)
	 * @param richTextFilter optional filter for the rich texts
	 * @return A Map from each owner to its rich text attributes
	 */
	public static Map<MDFObject, Map<AttributeKey, MDFRichText>> collectAllRichTextOfTreeWithOwner(final MDFObject root,
	                                                                                               final IRichTextFilter richTextFilter) {
		// Filled in place by the recursion; one inner map per owner that has at least one accepted
		// rich text.
		final Map<MDFObject, Map<AttributeKey, MDFRichText>> richTexts = new HashMap<>( );
		recursivelyCollectRichTextsInModelWithOwner( root, richTexts, richTextFilter );
		return richTexts;
	}

	/**
	 * Visits the object itself before its children, so the map is complete only when the outermost
	 * call returns. Recursion depth equals the depth of the tree.
	 */
	private static void recursivelyCollectRichTextsInModelWithOwner(final MDFObject mdfObject,
																	final Map<MDFObject, Map<AttributeKey, MDFRichText>> richTextsInModel,
																	final IRichTextFilter richTextFilter) {
		final Map<AttributeKey, MDFRichText> customAttributes = MDFObjectUtil.getMDFRichTextsFromArtifact( mdfObject );
		for ( final Map.Entry<AttributeKey, MDFRichText> richTextEntry : customAttributes.entrySet() ) {
			if ( richTextFilter != null ) {
				// The filter sees the owner, the attribute name and the value; returning false
				// leaves that one attribute out without stopping the walk.
				if ( !richTextFilter.addRichText( mdfObject, richTextEntry.getKey( ).getName( ), richTextEntry.getValue( ) ) ) {
					continue;
				}
			}
			// The owner's inner map is created only when a rich text is accepted, so owners whose
			// rich texts are all rejected never appear as keys.
			richTextsInModel.computeIfAbsent(mdfObject, k -> new HashMap<>()).put( richTextEntry.getKey( ), richTextEntry.getValue( ) );

		}
		mdfObject.children( ).forEach( child -> recursivelyCollectRichTextsInModelWithOwner( child, richTextsInModel, richTextFilter ) );

	}

	/**
	 * Same walk as the owner-keyed variant, but flattened: owners and attribute keys are lost, and
	 * a parent's rich texts come before those of its children. A null filter accepts all.
	 */
	public static Collection<MDFRichText> collectAllRichTextOfTree(final MDFObject root,
																   final IRichTextFilter richTextFilter) {
		final Collection<MDFRichText> richTexts = new LinkedList<>( );
		recursivelyCollectRichTextsInModel( root, richTexts, richTextFilter );
		return richTexts;
	}

	private static void recursivelyCollectRichTextsInModel(final MDFObject mdfObject,
														   final Collection<MDFRichText> richTextsInModel,
														   final IRichTextFilter richTextFilter) {

		Map<AttributeKey, MDFRichText> richTextAttributes = MDFObjectUtil.getMDFRichTextsFromArtifact( mdfObject );
		for ( Map.Entry<AttributeKey, MDFRichText> entry : richTextAttributes.entrySet() ) {
			if ( richTextFilter != null ) {
				if ( !richTextFilter.addRichText( mdfObject, entry.getKey( ).getName( ), entry.getValue( ) ) ) {
					continue;
				}
			}
			richTextsInModel.add( entry.getValue( ) );
		}

		mdfObject.children( ).forEach( child -> recursivelyCollectRichTextsInModel( child, richTextsInModel, richTextFilter ) );
	}

	/**
	 * Same as getHTMLBodySafely, but puts a CRLF between uppercase paragraph tags.
	 */
	public static String getHTMLBodySafelyWithLineBreak(final MDFRichText mdfRichText) {
		return getHTMLBodySafely( mdfRichText, true, false );
	}

	public static String getHTMLBodySafely(final MDFRichText mdfRichText) {
		return getHTMLBodySafely( mdfRichText, false, false );
	}

	/**
	 * Produces the HTML body for the clipboard and writes each image or other side file of the
	 * HTML preview into tempDirectory, pointing the HTML at the written files. The directory must
	 * already exist; an IOException from writing reaches the caller. Files already there with the
	 * same name are overwritten.
	 */
	public static String getHTMLBodyForClipboard(final MDFRichText mdfRichText,
	                                             final Path tempDirectory) throws IOException {
		String htmlString = "";
		if ( mdfRichText != null ) {
			htmlString = getHTMLBodySafely( mdfRichText, true, false );
			for ( Map.Entry<String, byte[]> entry : mdfRichText.getHTMLPreviewContent( ).entrySet( ) ) {
				// The HTML itself is not written as a file; only the files it refers to are.
				if ( !entry.getKey( ).equals( "document.html" ) ) {
					Path targetFile = tempDirectory.resolve( entry.getKey( ) );
					// Stops entry names such as "../x.png" from writing outside tempDirectory;
					// such entries keep their original reference in the HTML.
					if ( !isInsideDirectory( tempDirectory, targetFile ) ) {
						Log.warning( "Skipping rich text entry {0} outside of {1}", new Object[] { entry.getKey( ), tempDirectory } ); //$NON-NLS-1$
						continue;
					}
					// Example: key "img1.png" with tempDirectory C:\tmp becomes "C:/tmp/img1.png"
					// in the HTML. The key is used as a regular expression, so every occurrence of
					// it in the body is replaced.
					String pathWithReplacedBackslashes = targetFile.toAbsolutePath( ).toString( ).replaceAll( "\\\\", SLASH );
					htmlString = htmlString.replaceAll( entry.getKey( ), pathWithReplacedBackslashes );
					Files.write( targetFile, entry.getValue( ) );

				}
			}

			return htmlString;
		}
		return EMPTY_STRING;
	}
	/**
	 * Extracts the inner HTML of the body of the preview entry "document.html". It falls back to
	 * the plain text when the preview map or that entry is missing, no BODY tag matches, or the
	 * body is empty, and returns "" for a null rich text.
	 */
	public static String getHTMLBodySafely(final MDFRichText mdfRichText, final boolean includeLineBreaks, final boolean replaceImageByBase64Binary) {
		if ( mdfRichText != null ) {
			final Map<String, byte[]> content = mdfRichText.getHTMLPreviewContent( );
			if ( content != null ) {
				final byte[] rawContentA = content.get( "document.html" );

				if ( rawContentA != null ) {

					// The charset is taken from the HTML's own meta declaration when present,
					// otherwise UTF-8.
					final String contentString = new String( rawContentA, findEncoding( rawContentA ) );

					final Matcher m = _pattern.matcher( contentString );

					if ( m.find( ) ) {
						String candidate = m.group( 1 );
						if ( candidate != null && !candidate.isEmpty( ) ) {
							// Folding CRLF to a space first makes the optional paragraph split
							// below the only source of line breaks in the result.
							candidate = candidate.replaceAll( "\r\n", " " );
							if ( includeLineBreaks ) {
								// Case-sensitive: only "</P><P" in uppercase is split, e.g.
								// "</P><P>b" becomes "</P>\r\n<P>b"; lowercase tags stay on one
								// line.
								candidate = candidate.replaceAll( "</P><P", "</P>\r\n<P" );
							}
							if(replaceImageByBase64Binary) {
								candidate = replaceImageByBase64Binary(mdfRichText, candidate, content);
							}
							return candidate;
						}
					}
				}
			}

			return mdfRichText.getPlainText( );
		}
		return EMPTY_STRING;
	}

	/**
	 * Rebuilds candidate piece by piece: text between matched IMG tags is copied verbatim, and
	 * each matched tag is replaced by an inline data URI built from the bytes stored in content
	 * under "file.ext".
	 */
	public static String replaceImageByBase64Binary(final MDFRichText mdfRichText, final String candidate, final Map<String, byte[]> content) {
		final Matcher imgMacherMatcher = IMG_PATTERN.matcher(candidate);
		int endLastMatch = 0;
		StringBuilder candidateWithImage = new StringBuilder();
		while(imgMacherMatcher.find()) {
			final int startIndex = imgMacherMatcher.start();
			final int endIndex = imgMacherMatcher.end();
			final String file = imgMacherMatcher.group("file");
			final String ext = imgMacherMatcher.group("ext");
			byte[] imgBytes = content.get(file+"."+ext);
			final String base64Img;
			// Zero-length bytes are treated like missing bytes.
			if(imgBytes != null && imgBytes.length > 0) {
				base64Img = Base64.getEncoder().encodeToString(imgBytes);
			} else{
				base64Img = null;
			}
			// All attributes except SRC are kept and written after the new SRC.
			String allButSrcAttributes = imgMacherMatcher.group("attributes1") + imgMacherMatcher.group("attributes2");
			candidateWithImage = candidateWithImage.append(candidate.substring(endLastMatch, startIndex));
			if(base64Img != null) {
				// Example: pic.png becomes <IMG SRC="data:image/png;base64, iVBO..." WIDTH=10
				// ALT=x> with the attributes' own leading spaces kept.
				candidateWithImage.append("<IMG SRC=\"data:image/").append(ext).append(";base64, ").append(base64Img).append("\" ").append(allButSrcAttributes).append(">");
			}
			else {
				// The tag is dropped from the output when its bytes are missing; only this log
				// entry records it.
				Log.errorMessage("Missing image bytes with name{0}.{1} in MDFRichText {2}", file, ext, mdfRichText);
			}
			// Marks where the next gap of plain text starts, so the text after the last tag can be
			// copied at the end.
			endLastMatch = endIndex;
		}
		candidateWithImage = candidateWithImage.append(candidate.substring(endLastMatch));
		return candidateWithImage.toString();
	}

	/**
	 * Looks only at the first 16384 bytes, decoded as US-ASCII, for "charset=" and returns UTF-8
	 * when it is absent.
	 */
	public static Charset findEncoding(final byte[] htmlText) {
		int l = Math.min( 16384, htmlText.length );
		byte[] b16 = new byte[l];
		System.arraycopy( htmlText, 0, b16, 0, b16.length );
		String b16String = new String( b16, StandardCharsets.US_ASCII ); //$NON-NLS-1$

		int charsetIndex = b16String.indexOf( "charset=" );
		if ( charsetIndex != -1 ) {
			b16String = b16String.substring( charsetIndex + 8 );
			// The name runs up to the next double quote, e.g. content="text/html; charset=utf-8"
			// gives "utf-8"; Charset.forName throws for names the JVM does not know.
			String charset = b16String.substring( 0, b16String.indexOf( "\"" ) ); //$NON-NLS-1$
			return Charset.forName( charset );
		}
		return StandardCharsets.UTF_8;
	}

	/**
	 * Creates a rich text from the given text after removing characters that are invalid in XML.
	 */
	public static MDFRichText createMDFRichTextFromString(final String text) {
		String textToTransform = null;
		// A null text skips the cleanup and reaches the status-returning overload, which reports
		// an error, so this method logs it and returns null.
		if ( text != null ) {
			textToTransform = XMLSupport.xmlRemoveInvalidCharacters( text, true );
		}
		return createMDFRichTextFromString( textToTransform, false );
	}
	
	/**
	 * Turns an HTML fragment into an ODF rich text by structure only: p, div and br become
	 * paragraphs and line breaks, other tags are unwrapped and their text kept. Unlike the
	 * TextContent path, no styles are created.
	 */
	public static IResultStatus<MDFRichText> createMDFRichTextFromPlainTextHTML(final String rawHTML, IMDFRichTextCreator richTextCreator) {
		
		//remove all pretty-print characters that would result in extra empty paragraphs
		String tempHTML = rawHTML.replaceAll( "[\\x09\\x20\\x0D\\x0A]+"," " );
		//remove the spaces between tags (if any) so that an empty div doesn't result in an empty paragraph
		tempHTML = tempHTML.replaceAll( "\\>\\s\\<","><" );
		
		try {	
			// Wrapping in <html> gives one document root, so fragments with several top-level
			// elements or bare text still parse. Example: "<p>a</p>\n  <p>b</p>" was first folded
			// to "<p>a</p> <p>b</p>" and then to "<p>a</p><p>b</p>".
			final InputSource input = new InputSource( new SequenceReader( new Reader[] {
					new StringReader("<html>"),
					new StringReader(tempHTML),
					new StringReader("</html>") } ) );
			// The wrapped text must be well-formed XML: an unclosed tag or an HTML-only entity
			// such as &nbsp; raises SAXException, which ends as an error status.
			final Document document = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder( ).parse( input );
			// Target is the template's office:text with its paragraph removed, so the output holds
			// only paragraphs built from the HTML.
			final Node emptyDocument = getEmptyODTTextNode( );
			
			visitHTMLTagsRecursively( document, emptyDocument );
			
			// The owner document of the office:text node is the whole new content.xml DOM; false
			// says no direct formats were added.
			return  ResultStatus.createOK(richTextCreator.createMDFRichText( emptyDocument.getOwnerDocument( ), false ));
		}
		catch ( IOException | ParserConfigurationException | SAXException e ) {
			return ResultStatus.createError( "could not create rich text from html", e );
		}
	}

	/**
	 * Works on a fresh template copy, so removing the first text:p does not touch the cached
	 * template. The template needs at least one text:p and one office:text element, or item(0)
	 * yields null.
	 */
	private static Node getEmptyODTTextNode( ) throws ParserConfigurationException,
			SAXException, IOException {
		final Document document = createDocumentFromContentXMLTemplate( );
		final NodeList textNodeList = document.getElementsByTagName( OFFICE_TEXT );
		final NodeList paragrapths = document.getElementsByTagName( TEXT_P );
		paragrapths.item( 0 ).getParentNode( ).removeChild( paragrapths.item( 0 ) );
		final Node emptyDocument = textNodeList.item( 0 );
		return emptyDocument;
	}

	/**
	 * Synchronized so the shared builder and the one-time template parse are used by one thread at
	 * a time. Each call imports a deep copy of the template root into a new Document, so callers
	 * can edit the result freely.
	 */
	private static synchronized Document createDocumentFromContentXMLTemplate( )
			throws ParserConfigurationException, SAXException,
			IOException {
		if ( DOCUMENT_BUILDER == null ) {
			DOCUMENT_BUILDER = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder( );
		}

		if ( EMPTY == null ) {
			EMPTY = DOCUMENT_BUILDER.parse( getEmptyContentXML( ).openStream( ) );
		}

		Document document = DOCUMENT_BUILDER.newDocument( );

		Node importNode = document.importNode( EMPTY.getDocumentElement( ), true );
		document.appendChild( importNode );
		return document;
	}

	private static void visitHTMLTagsRecursively(final Node documentPart,
			final Node textNode) {
		// Walks the direct children of documentPart in order; elements are dispatched, and every
		// other child is added as text to the current target.
		Node currentNode = documentPart.getFirstChild( );
		
		//create a new paragraph for an arbitrary text at the beginning of the document
		Node textNodeNew = textNode;
		
		while ( currentNode != null ) {
			if ( Element.ELEMENT_NODE == currentNode.getNodeType( ) ) {
				handleHTMLElementNode( textNode, currentNode );
			}
			else {
				// When the target is not itself a paragraph (e.g. text directly under
				// office:text), each such node gets its own new paragraph; inside a paragraph the
				// text is appended directly.
				if (!TEXT_P.equals( textNode.getNodeName( ) ))
					textNodeNew = createODTParagraph( textNode );
				// The XML parser has already decoded XML entities; unescapeHtml decodes the HTML
				// entities left in the text, e.g. source "&amp;lt;" becomes "&lt;" after parsing
				// and "<" here.
				Text textInHTMP = textNodeNew.getOwnerDocument( ).createTextNode( StringEscapeUtils.unescapeHtml( currentNode.getTextContent( ) ) );
				textNodeNew.appendChild( textInHTMP );
			}
			currentNode = currentNode.getNextSibling( );
		}
	}

	private static void handleHTMLElementNode(final Node textNode,
			final Node currentNode) {
		// Tag names are compared exactly, so only lowercase p, div and br get special handling;
		// uppercase tags fall to the default branch.
		switch ( currentNode.getNodeName( ) ) {
		case HTML_P: {
			// Each <p> starts a new Standard paragraph appended to the current target, and its
			// children go into that paragraph.
			Node paragraph = createODTParagraph( textNode );
			visitHTMLTagsRecursively( currentNode, paragraph );
			break;
		}
		case HTML_DIV: {
			handleHTMLDivElementNode( textNode, currentNode );
			break;
		}
		case HTML_BR: {
			// A br that is the last child of its parent adds nothing, so a trailing <br/> in a
			// block does not leave an empty line at its end.
			if (currentNode.getNextSibling( ) != null) {
				Element lineBreak = textNode.getOwnerDocument( ).createElement( ODF_LINE_BREAK );
				textNode.appendChild( lineBreak );				
			}
			break;
		}
		default: {
			// Any other element, including inline tags such as b or span, is only descended into:
			// its text is kept, its formatting is not.
			visitHTMLTagsRecursively( currentNode, textNode );
		}
		}
	}

	/**
	 * Every new paragraph gets the template style "Standard" and goes to the end of the target's
	 * children.
	 */
	private static Element createODTParagraph(final Node textNode) {
		Element paragraph = textNode.getOwnerDocument( ).createElement( TEXT_P );
		paragraph.setAttribute( TEXT_STYLE_NAME, STANDARD_STYLE_NAME );
		textNode.appendChild( paragraph );
		return paragraph;
	}

	private static void handleHTMLDivElementNode(final Node textNode,
			final Node currentNode) {
		// An empty div or a div starting with text or BR becomes a paragraph of its own
		if ((currentNode.getFirstChild( ) != null) && 
			(currentNode.getFirstChild( ).getNodeType( ) != Element.TEXT_NODE) &&
			 !HTML_BR.equals(currentNode.getFirstChild( ).getNodeName( ))) {
			visitHTMLTagsRecursively( currentNode, textNode );
		} else {
			Node paragraph = createODTParagraph( textNode );
			visitHTMLTagsRecursively( currentNode, paragraph );
		}
	}

	/**
	 * Returns the created rich text, or logs the failure status and returns null.
	 */
	public static MDFRichText createMDFRichTextFromString(final String text, final boolean replaceHTML) {
		IResultStatus<MDFRichText> status = createMDFRichTextWithStatusFormString( text, replaceHTML );
		if ( status.isOK( ) ) {
			return status.getResult( );
		}
		Log.log( status );
		return null;

	}

	/**
	 * Same as the two-argument form, but the new rich text gets the given UUID and fileId when
	 * both are non-empty.
	 */
	public static MDFRichText createMDFRichTextFromString(final String text, final String rtUuid, final String fileId, final boolean replaceHTML) {
		IResultStatus<MDFRichText> status = createMDFRichTextWithStatusFormString( text, rtUuid, fileId, replaceHTML );
		if ( status.isOK( ) ) {
			return status.getResult( );
		}
		Log.log( status );
		return null;

	}

	public static MDFRichText createMDFRichTextFromString(final String text, final String rtUuid, final String fileId) {
		return createMDFRichTextFromString( text, rtUuid, fileId, false );

	}


	/**
	 * Creates a MDFRichText with a specified UUID and fileID from the given text.
	 * 
	 * @param text
	 *            The text for which the ODF has to be generated (java representation)
	 * @param rtUuid
	 *            The uuid that is to be used for the newly created MDFRichText object
	 * @param fileId
	 *            The fileID that is to be used for the newly created MDFRichText object.
	 * @param replaceHTML
	 *          search the text for HTML code that can be interpreted as formatting
	 */
	public static IResultStatus<MDFRichText> createMDFRichTextWithStatusFormString(final String text, final String rtUuid, final String fileId, final boolean replaceHTML) {
		// Only a null text fails here; an empty text yields one paragraph made by parseText.
		if ( text == null ) {
			return ResultStatus.createError( "Illegal arguments" );
		}
		List<List<TextContent>> paragraphTexts = new ArrayList<>( );
		// The HTML path runs only when it is requested and the text contains something tag-like,
		// so plain text with replaceHTML set still goes through parseText.
		if(replaceHTML && containsHTML(text)) {
			IStatus htmlStatus = createParagraphsFromHtml( text, paragraphTexts );
			if(!htmlStatus.isOK( ))
				return ResultStatus.createResultStatus( htmlStatus );
		}
		else {
			Stack<TextContent> textContents = new Stack<>( );
			parseText( textContents, paragraphTexts, text  );
			// parseText always leaves a freshly pushed TextContent on top; size() - 1 drops it
			// from the last paragraph. Example: "a\nb" gives one paragraph holding "a" and the
			// format copy pushed with it, and one final paragraph holding only "b".
			paragraphTexts.add( new ArrayList<TextContent>( textContents.subList( 0, textContents.size( ) - 1 ) ) );		
		}
		return createDocument( paragraphTexts, rtUuid, fileId );
	}

	public static IResultStatus<MDFRichText> createMDFRichTextWithStatusFormString(final String text, final boolean replaceHTML) {
		if ( text == null ) {
			return ResultStatus.createError( "Invalid arguments" );
		}
		List<List<TextContent>> paragraphTexts = new ArrayList<>( );
		if(replaceHTML && containsHTML(text)) {
			IStatus htmlStatus = createParagraphsFromHtml( text, paragraphTexts );
			if(!htmlStatus.isOK( ))
				return ResultStatus.createResultStatus( htmlStatus );
		}
		else {
			Stack<TextContent> textContents = new Stack<>( );
			parseText( textContents, paragraphTexts, text  );
			// Unlike the UUID overload, the whole stack is kept, including the entry parseText
			// pushes last.
			paragraphTexts.add( new ArrayList<TextContent>( textContents.subList( 0, textContents.size( ) ) ) );		
		}
		// No UUID or fileId, so the creator picks the identity of the new rich text.
		return createDocument( paragraphTexts );
	}

	/**
	 * Fills paragraphTexts from an HTML fragment with inline formatting, or from the raw text when
	 * it is not well-formed XML; only I/O and parser-setup failures give an error status.
	 */
	private static IStatus createParagraphsFromHtml(final String text,
			List<List<TextContent>> paragraphTexts) {
		try {
			final InputSource input = new InputSource( new SequenceReader( new Reader[] {
					new StringReader("<html>"),
					new StringReader(text),
					new StringReader("</html>") } ) );
			final Document document = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder( ).parse( input );
			
			final Stack<TextContent> textContents = new Stack<>();
			parseNodes( document, textContents, paragraphTexts  );
			// Closes the last open paragraph without the fresh entry on top of the stack; an empty
			// stack means the text ended with a closed paragraph.
			if(!textContents.isEmpty( ))
				paragraphTexts.add( new ArrayList<TextContent>( textContents.subList( 0, textContents.size( ) - 1 ) ) );	
			
		} catch ( SAXException e) {
			//if I can't parse it, then I can make at least a plain text out of it
			final Stack<TextContent> textContents = new Stack<>( );
			// The fallback keeps the markup as literal text, so a broken fragment such as "<b>x"
			// is stored with its tags visible.
			parseText( textContents, paragraphTexts, text  );
			paragraphTexts.add( new ArrayList<TextContent>( textContents.subList( 0, textContents.size( ) - 1 ) ) );		

		}
		catch ( IOException | ParserConfigurationException e ) {
			return ResultStatus.createError( "could not create rich text", e );
		}
		return Status.OK_STATUS;
	}

	/**
	 * Walks the DOM depth-first, in document order, and recurses into every child after handling
	 * it. Formatting elements set flags on the TextContent on top of the stack, and parseText
	 * gives that entry its text and then pushes a new one, so formatting reaches only the next
	 * text run. Example: "<b>x</b>y" gives a bold "x" and a plain "y". Closing tags reset nothing.
	 */
	private static void parseNodes(final Node doc, final Stack<TextContent> textContents, List<List<TextContent>> paragraphTexts) {
		NodeList childNodes = doc.getChildNodes( );
		int childNodeSize = childNodes.getLength( );
		for ( int i = 0; i < childNodeSize; i++ ) {
			Node childNode = childNodes.item( i );
			switch ( childNode.getNodeType( ) ) {
			case Node.TEXT_NODE: {
					String nodeValue = childNode.getTextContent( );
					Pattern p = Pattern.compile( "(?s)(?<![^\n\r]+)([\n\r]{1})" );
			    Matcher matcher = p.matcher(nodeValue);
			    // A text node made only of non-word characters that holds a line break closes the
			    // current paragraph; each further match of the pattern adds one empty paragraph.
			    // The first find() only tests and consumes the first match.
			    if(nodeValue.matches( "\\W+" ) && matcher.find( ) ) {
			    	paragraphTexts.add( new ArrayList<TextContent>( textContents.subList( 0, textContents.size( ) ) ) );
						textContents.clear( );
						while(matcher.find()) {
							paragraphTexts.add( Collections.singletonList( new TextContent( ) ) );
						}

			    }
			    else {
			    	// Any other text, including text that holds line breaks next to words, is
			    	// split into paragraphs by parseText.
			    	parseText( textContents, paragraphTexts, nodeValue  );
			    }
				break;
			}
			case Node.ELEMENT_NODE: {
				String nodeName = childNode.getNodeName( );
				// Element names are compared ignoring case. Attributes of font are copied onto the
				// next run: color, face and size.
				if (nodeName.equalsIgnoreCase( "font" )) {
					Node colorNode = childNode.getAttributes( ).getNamedItem( "color" );
					Node fontnameNode = childNode.getAttributes( ).getNamedItem( "face" );
					Node sizeNode = childNode.getAttributes( ).getNamedItem( "size" );
					if(colorNode != null ) {
						String color = colorNode.getNodeValue( );
						// A "#" color keeps its hex digits; a name is turned into hex through
						// HTMLColor, and a name HTMLColor does not know is kept as is.
						if (color.startsWith( "#" ))
							color = color.substring( 1 );
						else {
							HTMLColor htmlColor = HTMLColor.getByName(color);
							if(htmlColor != null) {
								int colorVal = htmlColor.getRgb();
								color = Integer.toHexString(colorVal);
							}
						}
						// Left-pads to six characters, e.g. "#abc" becomes "#000abc" and an RGB
						// value of 0xff becomes "#0000ff".
						while(color.length()<6) {
							color = "0"+color;
						}
						color = "#"+color;						
						peekStackSafely(textContents).setColor(color);
					}
					if(fontnameNode != null) {
						String fontname = fontnameNode.getNodeValue();
						peekStackSafely(textContents).setFontName(fontname);
					}
					if(sizeNode != null) {
						String size = sizeNode.getNodeValue();
						// A non-numeric size throws NumberFormatException, which
						// createParagraphsFromHtml does not catch.
						peekStackSafely(textContents).setFontSize(Integer.parseInt( size ) );
					}
				}
				else if (nodeName.equalsIgnoreCase( "b" )){				
					peekStackSafely(textContents).setBold(true);
				}
				else if (nodeName.equalsIgnoreCase( "u" ))
					peekStackSafely(textContents).setUnderlined(true);
				else if (nodeName.equalsIgnoreCase( "del" ))
					peekStackSafely(textContents).setStrikedOut(true);
				else if (nodeName.equalsIgnoreCase( "i" ))
					peekStackSafely(textContents).setItalic(true);
				
				break;
			}
			}
			//recursively delve deeper
			parseNodes( childNode, textContents, paragraphTexts );
		}
	}

	/**
	 * Sets text on the entry on top of the stack and splits at each line feed: a line feed moves
	 * the whole stack into paragraphTexts and starts a new stack. Worked case "a\nb": "a" is set
	 * and a format copy pushed; the line feed closes paragraph [a, copy] and pushes another copy;
	 * "b" is set on it, and as the last token a plain new TextContent is pushed, leaving [b, new]
	 * for the caller to close.
	 */
	private static void parseText(final Stack<TextContent> textContents, List<List<TextContent>> paragraphTexts, String nodeValue) {
		String thisText = nodeValue;
		// CRLF and LF both become one break; a lone CR is removed, so "a\rb" becomes "ab".
		thisText = thisText.replace( "\r", "" );
		
		if(thisText.indexOf( NEW_LINE ) != -1) {
			// With the delimiter returned as a token, consecutive line feeds yield empty
			// paragraphs, e.g. "a\n\nb" gives three paragraphs.
			StringTokenizer t = new StringTokenizer( thisText, NEW_LINE, true );
			while(t.hasMoreTokens( )) {
				String nextToken = t.nextToken( );
				if(!nextToken.equals( NEW_LINE ))
					peekStackSafely(textContents).setText(nextToken);
				// While tokens remain, the next run inherits the current formatting; after the
				// last token a plain TextContent is pushed.
				TextContent newTextContent = t.hasMoreTokens() ? peekStackSafely(textContents).cloneFormat( ) : new TextContent();
				//a line break finishes the current paragraph
				if (nextToken.equals( NEW_LINE )) {
					paragraphTexts.add( new ArrayList<TextContent>( textContents.subList( 0, textContents.size( ) ) ) );
					textContents.clear( );
				}
				textContents.push(newTextContent);
			}
		}
		else {
			peekStackSafely(textContents).setText(thisText);
			textContents.push(new TextContent());
		}
	}
	
	/**
	 * Never returns null: an empty stack gets a new TextContent first, so callers can set text or
	 * formatting before anything was pushed.
	 */
	private static TextContent peekStackSafely(final Stack<TextContent> stack) {
		if(stack.isEmpty( ))
			stack.push(new TextContent());
		return stack.peek( );
	}

	/**
	 * Builds the content.xml from the template's single text:p. Each paragraph is a deep clone of
	 * that prototype, filled with plain text or styled runs and appended after it; the prototype
	 * is removed at the end. directFormat becomes true as soon as any run is not simple text, and
	 * the preview comes from the same paragraph list.
	 */
	private static IResultStatus<MDFRichText> createDocument(final List<List<TextContent>> paragraphTexts, final String rtUuid, final String fileId) {
		try {
			Document document = createDocumentFromContentXMLTemplate( );
			NodeList textNodeList = document.getElementsByTagName( TEXT_P );
			// The template must hold exactly one text:p, which serves as the prototype for every
			// paragraph.
			if(textNodeList.getLength( ) != 1) {
				return ResultStatus.createError( "Could not find Node to insert text" );
			}

			Node textNode = textNodeList.item( 0 );
			boolean directFormat = false;
			for ( List<TextContent> paragraph : paragraphTexts ) {
				Node textPNode = textNode.cloneNode( true );				
				for ( TextContent text : paragraph ) {
					if ( !text.isSimpleText( ) ) {
						// use direct formating 
						directFormat = true;
						// With more than one run, each run gets its own span inside the paragraph;
						// a single styled run styles the paragraph itself.
						final boolean multipleParagraphs = paragraph.size( ) > 1;
						createStyledText( document, textNode, textPNode, text, multipleParagraphs );
					}
					else if(text.getText( )!=null) {
						//put this single text as it usually is
						createText( textPNode, text.getText( ) );
					}
					// Appending the same node again only moves it to the end, so each paragraph
					// appears once, in order; a paragraph with no runs is never appended.
					textNode.getParentNode( ).appendChild( textPNode );
				}
			}
			
			
			// Removes the prototype, so only generated paragraphs remain; with no paragraphs the
			// office:text ends up without a text:p.
			textNode.getParentNode( ).removeChild( textNode );
			IMDFRichTextCreator richTextCreator = MDFLegacyUtilActivator.getDefault( ).getRichTextCreator( );
			
			// Set html preview
			final Map<String, byte[]> previewContent = createSimpleHtml( paragraphTexts );
			// Both ids must be present and non-empty; otherwise the creator assigns them.
			if (rtUuid != null && !rtUuid.isEmpty( ) && fileId != null && !fileId.isEmpty( )) {
				return ResultStatus.createOK(richTextCreator.createMDFRichText( document, previewContent, rtUuid, fileId, directFormat ));		
			}
			return ResultStatus.createOK( richTextCreator.createMDFRichText(document, previewContent, directFormat ) );		
					
		}
		catch ( ParserConfigurationException | SAXException | IOException e ) {
			return ResultStatus.createError( "could not create rich text", e );
		}
	}

	/**
	 * Creates an automatic style for the run. For several runs in one paragraph a text-family
	 * style goes on a new text:span inside the paragraph; for a single run a paragraph-family
	 * style goes on the paragraph. Null text adds the style but no text.
	 */
	private static void createStyledText(final Document document,
			Node textNode,
			Node textPNode,
			final TextContent text, 
			final boolean multipleParagraphs) {
		String styleName = createStyle( document, text, !multipleParagraphs ).getAttributes( )
				.getNamedItem( "style:name" )
				.getNodeValue( );
		if ( multipleParagraphs ) {
			Node textSpan = document.createElement( TEXT_SPAN );
			addAttribute( textSpan, TEXT_STYLE_NAME, styleName );
			textPNode.appendChild( textSpan );
			textNode.getParentNode( ).appendChild( textPNode );
			if(text.getText( )!=null)
				createText( textSpan, text.getText( ) );
		}
		else {			
			addAttribute( textPNode, TEXT_STYLE_NAME, styleName );
			if(text.getText( )!=null)
				createText( textPNode, text.getText( ) );
		}
	}

	/**
	 * Builds the HTML preview: every paragraph's runs are joined with no separator between
	 * paragraphs, text is HTML-escaped (e.g. "x<y" becomes "x&lt;y"), and a run with null text
	 * becomes <br/>. The map holds only "document.html", as UTF-8 bytes.
	 */
	public static Map<String, byte[]> createSimpleHtml(final List<List<TextContent>> paragraphTexts) {
		StringBuilder previewContent = new StringBuilder(HTML_START);
		String old_plain_text = "";
		//no new lines added for a new paragraph
		for (List<TextContent> list : paragraphTexts) {
			for ( TextContent c : list ) {
				if (c.getText( ) == null)
					previewContent.append( HTML_BREAK );
				else {
					old_plain_text = c.getText( );
					old_plain_text = StringEscapeUtils.escapeHtml( old_plain_text );
					previewContent.append( old_plain_text );
				}
			}
		}
		previewContent.append( HTML_END );
		final Map<String, byte[]> previewContentMap = new HashMap<String, byte[]>();
		previewContentMap.put( "document.html", previewContent.toString( ).getBytes( StandardCharsets.UTF_8 ) );
		return previewContentMap;
	}

	public static URL getEmptyContentXML( ) throws IOException {
		// The template ships in the bundle at /res/content.xml; FileLocator.toFileURL gives a
		// file: URL that the DOM parser can open.
		URL url = MDFLegacyUtilActivator.getDefault( ).getBundle( ).getEntry( "/res/content.xml" );
		url = FileLocator.toFileURL(url);
		return url;
	}

	/**
	 * Writes str as text nodes and text:s elements: each run of spaces becomes one text:s carrying
	 * its length in text:c. Example: "a  b " gives "a", <text:s text:c="2"/>, "b", <text:s
	 * text:c="1"/>; a single space also becomes text:s.
	 */
	private static void createText(final Node parentNode,
	                               final String str) {
		StringTokenizer tk = new StringTokenizer( str, " ", true ); //$NON-NLS-1$
		int spaceCount = 0;
		Element rememberedSpace = null;
		while ( tk.hasMoreTokens( ) ) {
			String token = tk.nextToken( );
			if ( token.equals( " " ) ) { //$NON-NLS-1$
				if ( spaceCount == 0 ) {
					rememberedSpace = parentNode.getOwnerDocument( ).createElement( TEXT_S ); //$NON-NLS-1$
					parentNode.appendChild( rememberedSpace );
				}
				spaceCount++;
			}
			else {
				if ( rememberedSpace != null ) {
					// The count is set only when the run ends, because its length is known only
					// then.
					rememberedSpace.setAttribute( TEXT_C, Integer.toString( spaceCount ) ); 
					spaceCount = 0;
					rememberedSpace = null;
				}
				Text textNode = parentNode.getOwnerDocument( ).createTextNode( token );
				parentNode.appendChild( textNode );
			}
		}
		// Closes a run of trailing spaces that no word follows.
		if ( rememberedSpace != null ) {
			rememberedSpace.setAttribute( TEXT_C, Integer.toString( spaceCount ) ); 
		}
	}


	private static IResultStatus<MDFRichText> createDocument(final List<List<TextContent>> paragraphTexts) {
		return createDocument( paragraphTexts, null, null);
	}

	/**
	 * Sets the attribute on node, creating it when missing and overwriting an existing value. node
	 * must be an element, since other node types have no attribute map.
	 */
	public static void addAttribute(final Node node, 
			final String attributeName, 
			final String attributeValue) {
		Document document = node.getOwnerDocument( );
		Node styleNameAttribute = node.getAttributes( ).getNamedItem( attributeName );
		if(styleNameAttribute == null) {
			styleNameAttribute = document.createAttribute( attributeName );
			node.getAttributes( ).setNamedItem( styleNameAttribute );
		}
		styleNameAttribute.setNodeValue( attributeValue );
	}

	/**
	 * Adds a new style:style under office:automatic-styles and returns it; its style:name is a
	 * fresh UUID, so each call makes a distinct style even for identical formatting.
	 */
	public static Node createStyle(final Document document, final TextContent text, final boolean paragraph) {
		NodeList styles = document.getElementsByTagName( "office:automatic-styles" ); //$NON-NLS-1$
		// Eclipse's Assert throws an AssertionFailedException unless the document holds exactly
		// one office:automatic-styles element.
		Assert.isTrue( styles.getLength( ) == 1 );
		String styleName = UUIDFactory.createUUID( );
		Node automaticStyles = styles.item( 0 );
		Node style = document.createElement( "style:style" ); //$NON-NLS-1$
		addAttribute( style, "style:name", styleName );
		addAttribute( style, "style:family", paragraph ? "paragraph" : "text");
		automaticStyles.appendChild( style );
		Node textProperties = document.createElement( "style:text-properties" ); //$NON-NLS-1$
		style.appendChild( textProperties );
		if ( text.isBold( ) ) {
			addAttribute( textProperties, "fo:font-weight", "bold");
			addAttribute( textProperties, "style:font-weight-asian", "bold");
			addAttribute( textProperties, "style:font-weight-complex", "bold");
		}
		if ( text.isItalic( ) ) {
			addAttribute( textProperties, "fo:font-style", "italic");
			addAttribute( textProperties, "style:font-style-asian", "italic");
			addAttribute( textProperties, "style:font-style-complex", "italic");
		}
		if ( text.isUnderlined( ) ) {
			addAttribute( textProperties, "style:text-underline-style", "solid");
			addAttribute( textProperties, "style:text-underline-width", "auto");
			addAttribute( textProperties, "style:text-underline-color", "font-color");
		}
		if ( text.isStrikedOut( ) ) {
			addAttribute( textProperties, "style:text-line-through-style", "solid");
		}
		if ( text.getFontName( ) != null ) {
			addAttribute( textProperties, "style:font-name", text.getFontName( ));
		}
		if ( text.getColor( ) != null ) {
			addAttribute( textProperties, "fo:color", text.getColor( ));
		}
		// A size of zero or less writes no size; a size is written as a bare number, e.g. 12
		// becomes "12".
		if ( text.getFontSize( ) > 0 ) {
			addAttribute( textProperties, "fo:font-size", Integer.toString(text.getFontSize( )));
			addAttribute( textProperties, "style:font-size-asian", Integer.toString(text.getFontSize( )));
			addAttribute( textProperties, "style:font-size-complex", Integer.toString(text.getFontSize( )));
		}
		return style;
	}

	/**
	 * True when the text has a "<" not followed by "#", at least one other character and a ">".
	 * Example: "a <b> c" is true, "a < b" is false, and "<#1>" is false.
	 */
	private static boolean containsHTML(String value) {
	    Pattern pattern = Pattern.compile( "<(?!#)[^>]+>" );
	    Matcher matcher = pattern.matcher( value );
	    return matcher.find( );
	}
	
	/**
	 * Adds newText as one new paragraph at the end of the first office:text in the body of a
	 * reparsed copy of the content, and builds a new rich text from it. A null rich text starts
	 * from an empty one.
	 */
	public static MDFRichText appendStringToRichText( MDFRichText rt, String newText ) {
		MDFRichText richText = rt;
		if ( richText == null ) {
			richText = generateEmptyRichText( );
		}
		
		final Document document = openDocument( richText );
		final Node contentNode = findContentBodyNode( document );
		
		final Node textPNode = contentNode.getOwnerDocument( ).createElement( TEXT_P );
		// The text goes in as one text node: spaces are not turned into text:s and line breaks do
		// not split paragraphs, unlike appendStringWithCarriageReturnToRichText.
		final Text textToInsert = contentNode.getOwnerDocument( ).createTextNode( newText );
		textPNode.appendChild( textToInsert );
		
		final NodeList subNodes = contentNode.getChildNodes( );
		final int subNodeSize = subNodes.getLength( );
		for ( int subNodeCount1 = 0; subNodeCount1 < subNodeSize; subNodeCount1++ ) {
			final Node subNode1 = subNodes.item( subNodeCount1 );
			// Only direct children of office:body are searched, and only the first office:text
			// receives the paragraph.
			if ( subNode1.getNodeName( ).equals( OFFICE_TEXT )) {
				subNode1.appendChild( textPNode );
				break;
			}
		}
		// Keeps the direct-format flag of the source, since the new paragraph adds no styles.
		return MDFLegacyUtilActivator.getDefault( ).getRichTextCreator( ).createMDFRichText( document, richText.hasDirectFormats() );
	}
	
	/**
	 * Splits newText at line feeds with parseText and appends one paragraph per line to the first
	 * office:text; spaces are encoded through createText. Formatting of the runs is ignored.
	 */
	public static MDFRichText appendStringWithCarriageReturnToRichText( MDFRichText rt, String newText ) {
		MDFRichText richText = rt;
		
		List<List<TextContent>> locTextToAdd = new ArrayList<>( );
		Stack<TextContent> textContents = new Stack<>( );
		parseText( textContents, locTextToAdd, newText  );
		locTextToAdd.add( new ArrayList<TextContent>( textContents.subList( 0, textContents.size( ) ) ) );		
		
		if ( richText == null ) {
			richText = generateEmptyRichText( );
		}
		
		final Document document = openDocument( richText );
		final Node contentNode = findContentBodyNode( document );
		// Every paragraph list from parseText holds at least one entry, so each line, even an
		// empty one, gets a text:p.
		for ( List<TextContent> locTextContent : locTextToAdd ) {
			final Node textPNode = contentNode.getOwnerDocument( ).createElement( TEXT_P );
			for ( TextContent text : locTextContent ) {
				if ( text.getText( )!=null) {
					//put this single text as it usually is
					createText( textPNode, text.getText( ) );
				}
						
				// Runs once per entry, but appending the same text:p again only moves it, so each
				// line appears once.
				final NodeList subNodes = contentNode.getChildNodes( );
				final int subNodeSize = subNodes.getLength( );
				for ( int subNodeCount1 = 0; subNodeCount1 < subNodeSize; subNodeCount1++ ) {
					final Node subNode1 = subNodes.item( subNodeCount1 );
					if ( subNode1.getNodeName( ).equals( OFFICE_TEXT )) {
						subNode1.appendChild( textPNode );
						break;
					}
				}
			}
		}
		
		return MDFLegacyUtilActivator.getDefault( ).getRichTextCreator( ).createMDFRichText( document, richText.hasDirectFormats() );
	}
	
	public static MDFRichText appendLinkToRichText(final MDFRichText rt, final String link) {
		return appendCustomLinkToRichText(rt, link, link);
	}
	
	/**
	 * Appends a new paragraph holding a text:a element whose href is link and whose visible text
	 * is linkName. Only the freshly parsed copy of content.xml is edited; the result is a new rich
	 * text.
	 */
	public static MDFRichText appendCustomLinkToRichText(final MDFRichText rt, final String link, final String linkName) {
 		try {
			MDFRichText richText = rt;
			
			final byte[] content_xml = richText.getRichTextContent().get( "content.xml" );
			
				final DocumentBuilderFactory factory = createContentXMLBuilderFactory( );
				final DocumentBuilder builder = factory.newDocumentBuilder( );
				final InputStream stream = new ByteArrayInputStream(content_xml);
				final Document document = builder.parse( stream );
				
				final Node contentNode = findContentBodyNode( document );
				final Node textPNode = contentNode.getOwnerDocument( ).createElement( TEXT_P );
				// create link tag
				final Node linkTextPNode = contentNode.getOwnerDocument( ).createElement( "text:a" );
				final Attr attrType = linkTextPNode.getOwnerDocument().createAttribute("xlink:type");
				attrType.setValue("simple");
				final Attr attrHref = linkTextPNode.getOwnerDocument().createAttribute("xlink:href");
				attrHref.setValue(link);
				linkTextPNode.getAttributes().setNamedItem(attrType);
				linkTextPNode.getAttributes().setNamedItem(attrHref);
				linkTextPNode.setNodeValue(link);
				linkTextPNode.setTextContent(linkName);
				textPNode.appendChild(linkTextPNode);

				final NodeList subNodes = contentNode.getChildNodes( );
				final int subNodeSize = subNodes.getLength( );
				for ( int subNodeCount1 = 0; subNodeCount1 < subNodeSize; subNodeCount1++ ) {
					final Node subNode1 = subNodes.item( subNodeCount1 );
					if ( subNode1.getNodeName( ).equals( OFFICE_TEXT ) ) {
						subNode1.appendChild( textPNode );
						break;
					}
				}
			return MDFLegacyUtilActivator.getDefault( ).getRichTextCreator( ).createMDFRichText( document, richText.hasDirectFormats() );
		}
			catch ( ParserConfigurationException | SAXException
				| IOException e ) {
			// Parse failures are logged and give null.
			Log.logException( "Error while adding String to rich text ", e );
			return null;
		}
	}
	
	/**
	 * Parses the stored content.xml of richText with external entities and DTDs switched off; the
	 * rich text must have a "content.xml" entry.
	 */
	public static Document getXMLDocument(final MDFRichText richText)
			throws SAXException, IOException, ParserConfigurationException {
		final byte[] content_xml = richText.getRichTextContent().get( "content.xml" );
		final DocumentBuilderFactory factory = createContentXMLBuilderFactory( );
		final DocumentBuilder builder = factory.newDocumentBuilder( );
		final InputStream stream = new ByteArrayInputStream(content_xml);
		final Document document = builder.parse( stream );
		return document;	
	}
	
	/**
	 * Builds a new rich text made of rt's content followed by copies of every child of
	 * richtTextToAppend's office:body, with its automatic styles merged first. Neither input is
	 * changed, since both are reparsed from their stored bytes.
	 */
	public static MDFRichText appendRichTextToRichText(final MDFRichText rt, final MDFRichText richtTextToAppend) {
		try {
			final Document document = getXMLDocument(rt);
			final Document documentToAppend = getXMLDocument(richtTextToAppend);
			
			final NodeList automaticStylesNodelList = document.getElementsByTagName( "office:automatic-styles" ); //$NON-NLS-1$
			final Node automaticStyles = automaticStylesNodelList.item( 0 );
			final NodeList automaticStylesNodelistToAppend = documentToAppend.getElementsByTagName( "office:automatic-styles" ); //$NON-NLS-1$
			final Node automaticStylesToAppend = automaticStylesNodelistToAppend.item( 0 );
			mergeStyleNodes(automaticStyles, automaticStylesToAppend);
			final Node contentNode = findContentBodyNode( document );
			final Node contentNodeToAppend = findContentBodyNode( documentToAppend );
			final NodeList subNodes = contentNodeToAppend.getChildNodes( );
			for (int i = 0; i < subNodes.getLength(); i++) {
				Node nodeToAppend = subNodes.item(i);
				if ( !nodeToAppend.getNodeName( ).isEmpty( ) ) {
					Node cloned = nodeToAppend.cloneNode(true);
					// A node from another Document cannot be appended directly under DOM rules, so
					// the deep clone is adopted into the target document first.
					contentNode.appendChild( document.adoptNode(cloned) );
				}
			}
			// The result has direct formats when either input had them.
			return MDFLegacyUtilActivator.getDefault( ).getRichTextCreator( ).createMDFRichText(document, rt.hasDirectFormats( ) || richtTextToAppend.hasDirectFormats( ) );
		}
			catch ( ParserConfigurationException | SAXException
				| IOException e ) {
			Log.logException( "Error while adding String to rich text ", e );
			return null;
		}
	}
	
	/**
	 * Copies child nodes of the second automatic-styles element into the first, but deduplicates
	 * by element name, not by the style:name attribute: when the target already has any
	 * style:style child, no style:style of the other document is copied.
	 */
	private static void mergeStyleNodes(final Node automaticStyles,
			final Node automaticStylesToAppend) {
		NodeList existingStyleNodes = automaticStyles.getChildNodes( );
		Document existingDocument = automaticStyles.getOwnerDocument( );
		Set<String> nodeNames = new HashSet<>();
		List<Node> mergeStyles = new ArrayList<>();
		for (int i = 0; i < existingStyleNodes.getLength(); i++) {
			Node currentNode = existingStyleNodes.item(i);
			nodeNames.add( currentNode.getNodeName( ) );
		}
		NodeList nodesToMerge = automaticStylesToAppend.getChildNodes( );
		for (int i = 0; i < nodesToMerge.getLength(); i++) {
			Node currentNode = nodesToMerge.item(i);
			if(!nodeNames.contains( currentNode.getNodeName( ) ))
				mergeStyles.add( currentNode );
		}
		for (Node newStyle : mergeStyles) {
			Node cloned = newStyle.cloneNode(true);
			automaticStyles.appendChild( existingDocument.adoptNode( cloned ) );
		}
	}

	/** 
	 * Searches recursively for the node in the xml file that has nodeName "office:body".
	 */
	private static Node findContentBodyNode(final Node document) {		
		final NodeList subNodes = document.getChildNodes( );
		final int subNodeSize = subNodes.getLength( );
		Node foundNode = null;
		for ( int subNodeCount1 = 0; subNodeCount1 < subNodeSize; subNodeCount1++ ) {
			final Node subNode1 = subNodes.item( subNodeCount1 );
			final String nodeName = subNode1.getNodeName( );
			if ( OFFICE_BODY.equals( nodeName ) ) {
				foundNode = subNode1;
				break;
			}
			// Depth-first in document order, so the first office:body found wins; returns null
			// when there is none.
			foundNode = findContentBodyNode( subNode1 );
			if (foundNode != null)
				break;
		}
		return foundNode;
	}

	/**
	 * Creates a factory for parsing stored content.xml files that resolves no external entities or DTDs.
	 */
	private static DocumentBuilderFactory createContentXMLBuilderFactory( ) throws ParserConfigurationException {
		// Switches off external general and parameter entities and the loading of external DTDs,
		// so parsing stored content reads nothing beyond its own bytes. Namespace awareness stays
		// at the default, off.
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		return factory;
	}
	
	/**
	 * Writes all files of the rich text content into a newly created temporary directory.
	 */
	public static void writeRichTextContentToTempDirectory( final MDFRichText richText ) {
		try {
			// createTempFile reserves a unique name prefixed by the UUID; deleting the file and
			// making a directory of that name gives a unique directory.
			File tmpDir = File.createTempFile( richText.getUUID( ), "" ); //$NON-NLS-1$
			tmpDir.delete( );
			tmpDir.mkdir( );
			Map<String, byte[]> richTextContent = richText.getRichTextContent( );
			for( Map.Entry<String, byte[]> entry : richTextContent.entrySet( ) ) {
				final File targetFile = new File( tmpDir, entry.getKey( ) );
				// Entry names that resolve outside the new directory, such as "../x", are skipped
				// with a warning.
				if ( !isInsideDirectory( tmpDir.toPath( ), targetFile.toPath( ) ) ) {
					Log.warning( "Skipping rich text entry {0} outside of {1}", new Object[] { entry.getKey( ), tmpDir.getAbsolutePath( ) } ); //$NON-NLS-1$
					continue;
				}
				// try-with-resources closes each stream even when writing fails; an IOException
				// ends the loop and is logged by the outer handler.
				try ( OutputStream os = new BufferedOutputStream( new FileOutputStream( targetFile ) ) ) {
					os.write( entry.getValue( ) );
					os.flush( );
				}
			}
			// The method returns nothing, so this trace entry is the only place the directory path
			// is reported.
			Log.trace( "Write richtext {0} to {1}", new Object[] { richText.getUUID( ), tmpDir.getAbsolutePath( ) } ); //$NON-NLS-1$
		}
		catch ( IOException e ) {
			Log.logException( "", e ); //$NON-NLS-1$
		}
	}
	

	
	/**
	 * Compares normalized absolute paths element by element. Example: /tmp/a with "/tmp/a/x.png"
	 * is true, "/tmp/a/../b" is false, "/tmp/ab" is false because Path.startsWith matches whole
	 * names, and the directory itself is false.
	 */
	private static boolean isInsideDirectory( final Path directory, final Path file ) {
		final Path normalizedDirectory = directory.toAbsolutePath( ).normalize( );
		final Path normalizedFile = file.toAbsolutePath( ).normalize( );
		return normalizedFile.startsWith( normalizedDirectory ) && !normalizedFile.equals( normalizedDirectory );
	}

	/**
	 * Gets the size of the locally available content of the richtext.
	 * @param richText
	 * @return the summed size of all local content files, 0 if the richtext is <code>null</code>
	 */
	public static long getSizeOfLocalContent( final MDFRichText richText ) {
		long sizeOfFile = 0;
		if ( richText == null ) {
			return sizeOfFile;
		}
		// Only the first element of each pair, the bytes, counts toward the size; null byte arrays
		// add zero.
		Map<String, Pair<byte[], Boolean>> existingFiles = richText.getAllRichTextContent( false );
		if ( !existingFiles.isEmpty( ) ) {
			for ( Pair<byte[], Boolean> p : existingFiles.values( ) ) {
				    byte[] content = p.getValue1( );
				    if (content != null) {
						sizeOfFile += content.length;
					}
				}
			return sizeOfFile;
		}
		return sizeOfFile;
	}

	/**
	 * Gets local content size and content of the richtext
	 *
	 * @param richText
	 * @return Pair with long value of local content size in first place and the local content files in second place.
	 */
	public static Pair<Long, Map<String, Pair<byte[], Boolean>>> getLocalContentAndSize( final MDFRichText richText ) {
		long sizeOfFile = 0;
		if ( richText == null ) {
			// A null rich text gives size 0 with a null map, while an empty content gives size 0
			// with the empty map.
			return new Pair<Long, Map<String, Pair<byte[], Boolean>>>( sizeOfFile, null );
		}
		Map<String, Pair<byte[], Boolean>> existingFiles = richText.getAllRichTextContent( false );
		if ( !existingFiles.isEmpty( ) ) {
			for ( Pair<byte[], Boolean> p : existingFiles.values( ) ) {
				byte[] content = p.getValue1( );
				if ( content != null ) {
					sizeOfFile += content.length;
				}
			}
		}
		return new Pair<Long, Map<String, Pair<byte[], Boolean>>>( Long.valueOf( sizeOfFile ), existingFiles );
	}
	
	/**
	 * Tells if the given richtext is a non commited richtext. It depends on the <code>fileID</code> of the richtext if it is a non commit richtext.
	 * 
	 * @param richText
	 * @return true if the given richtext is a non commit richtext, otherwise false. The result depends on the <code>fileID</code> of the richtext.
	 */
	public static boolean isNonCommitedRichtext(final MDFRichText richText) {
		// The fileId must equal one of the two constants exactly; a fileId that only starts with
		// one of them gives false.
		if ( IMDFFileManager.NON_COMMITED_FILEID_PREFIX.equals(richText.getFileId()) || IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX.equals(richText.getFileId()) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if the given richtext is available for offline modus.
	 * 
	 * @param richText The richtext to check
	 * @param owner The owner of the richtext to get the reference of the outermost package
	 * @return true if the given richtext is available for offline modus, otherwise false
	 * @throws IllegalArgumentException if richText or owner is null.
	 */
	public static boolean isRichTextAvailableForOfflineMode( final MDFRichText richText, final MDFObject owner ) {
		if ( richText == null ) {
			throw new IllegalArgumentException( com.elredor.generalStore.utilities.mofmodel.Messages.getString("MDFObjectUtil.illegalArgumentException","richText") ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if ( owner == null ) {
			throw new IllegalArgumentException( com.elredor.generalStore.utilities.mofmodel.Messages.getString("MDFObjectUtil.illegalArgumentException","owner") ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return isRichTextAvailableForOfflineMode(richText, owner.mdfGetOutermostPackage());
	}
	
	/**
	 * Checks if the given richtext is available for offline modus.
	 * 
	 * @param richText The richtext to check
	 * @param outermost The outermost package
	 * @return true if the given richtext is available for offline modus, otherwise false
	 * @throws IllegalArgumentException if richText or outermost is null.
	 */
	public static boolean isRichTextAvailableForOfflineMode( final MDFRichText richText, final MDFOutermostPackage outermost ) {
		if ( richText == null ) {
			throw new IllegalArgumentException( com.elredor.generalStore.utilities.mofmodel.Messages.getString("MDFObjectUtil.illegalArgumentException","richText") ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if ( outermost == null ) {
			throw new IllegalArgumentException( com.elredor.generalStore.utilities.mofmodel.Messages.getString("MDFObjectUtil.illegalArgumentException","outermost") ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// if repository is not in offline mode then return true, because it isn't necessary to check for available richtext
		if ( !outermost.getDB().isInOfflineMode( ) ) {
			return true;
		}
		
		return getRichTextContent( richText ).containsKey( "content.xml" );
	}
	
	
	/**
	 * A null rich text yields an immutable empty map instead of a null.
	 */
	private static Map<String, byte[]> getRichTextContent( final MDFRichText richText ) {
		if ( richText == null ) {
			return Collections.emptyMap();
		}
		return richText.getRichTextContent();
		
	}
	
	/**
	 * Checks if the plain text of the given {@link MDFRichText}s is equal.
	 * @param richText1
	 * @param richText2
	 * @return 
	 * <ul> 
	 * 	<li><b>true:</b> plain text is equal or both given rich text are <code>null</code>. 
	 *	<li><b>false:</b> plain text is not equal.
	 * </ul> 
	 */
	public static boolean isEqualPlainText( final MDFRichText richText1, final MDFRichText richText2 ) {		
		final String plainText1 = getPlainTextSafely( richText1 );
		final String plainText2 = getPlainTextSafely( richText2 );
		
		// both plain texts must be null
		if ( plainText1 == null && plainText2 == null ) {
			return true;
		}
		else if ( plainText1 != null ) {
			return plainText1.equals( plainText2 );
		}
		
		return false;	
	}
	
	/**
	 * Extracts the plain text of the content.xml of the given rich text.
	 * @param rtf
	 * @return the plain text
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static String getContentAsString(MDFRichText rtf)
			throws ParserConfigurationException, SAXException, IOException {
		// The rich text must not be null; the work is done by fromEntries.
		return fromEntries(rtf.getRichTextContent());
	}
	
	/**
	 * Extracts the plain text of the content.xml entry of the given content.
	 * @param content
	 * @return the plain text, empty if there is no content.xml or no office text
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static String fromEntries(Map<String, byte[]> content) throws ParserConfigurationException, SAXException, IOException {
		// Returns the plain text of the content.xml in content: paragraphs and headings of the
		// first office:text are joined with line feeds, and table cells with tabs. A missing
		// content.xml logs a warning and gives "".
		byte[] bytes = content.get( "content.xml" );		
		if(bytes == null) {
			Log.warning( com.elredor.generalStore.utilities.mofmodel.Messages.getString( "MDFRichTextUtil.NoContentXML" ), new Object[0] );
			return EMPTY_STRING;
		}
		// Unlike the plain factory setup, external entities and DTDs are switched off here as
		// well.
		DocumentBuilderFactory dbFactory = createContentXMLBuilderFactory();
		dbFactory.setNamespaceAware(false);
		dbFactory.setValidating(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		InputStream inputStream = new ByteArrayInputStream( bytes );
		Document doc = dBuilder.parse( inputStream );
		// Uses the first office:body and searches only its direct children for office:text.
		NodeList nList = doc.getElementsByTagName(OFFICE_BODY);
		Node start = nList.item( 0 );
		Node officeText = null;
		nList = start.getChildNodes( );
		for (int i = 0; i < nList.getLength( ); i++) {
			if (nList.item( i ).getNodeName( ).equals( OFFICE_TEXT )) {
				officeText = nList.item( i );
				break;
			}
		}
		if (officeText == null)
			return EMPTY_STRING;
		
		LinkedList<Node> textNodes = getAllTextNodes(officeText);
		return textNodesToString(textNodes);
	}
	
	private static LinkedList<Node> getAllTextNodes(Node officeText) {
		LinkedList<Node> ret = new LinkedList<>();
		getTextNodesRecursive(officeText, ret);
		return ret;
	}
	
	/**
	 * Collects text:p and text:h elements in document order, also inside tables and inside other
	 * paragraphs.
	 */
	private static void getTextNodesRecursive(Node start, LinkedList<Node> ret) {
		if (start.getNodeName( ).equals(TEXT_P) || start.getNodeName( ).equals( TEXT_H))
			ret.addLast( start );
		NodeList children = start.getChildNodes( );
		for (int i = 0; i < children.getLength( ); i++) {
			getTextNodesRecursive(children.item( i ), ret);
		}
	}
	
	/**
	 * Paragraphs in a table cell get a tab, or a line feed after the row's last cell; other
	 * paragraphs get a line feed only when nothing or a table follows them. handleTextNode
	 * prefixes a paragraph that directly follows another one with a line feed. Example without
	 * whitespace between siblings: <text:p>A</text:p><text:p>B</text:p> gives "A", then "\nB\n",
	 * and the final deletion leaves "A\nB".
	 */
	private static String textNodesToString(LinkedList<Node> textNodes) {
		if(textNodes.isEmpty()) return EMPTY_STRING;
		StringBuilder sb = new StringBuilder();
		for (Node node : textNodes) {
			if(node.getParentNode( ).getNodeName( ).equals( "table:table-cell" )){
				sb.append( handleTextNode(node) );
				if (node.getParentNode( ).getNextSibling( ) == null )
					sb.append( "\n" );
				else
					sb.append( TAB );
			}
			else {
				sb.append( handleTextNode(node));
				if(node.getNextSibling( ) != null && !node.getNextSibling( ).getNodeName( ).equals( "table:table" )) {
					continue;
				}
				sb.append( NEW_LINE );
			}
		}
		// Drops the last character, which is normally the line feed or tab added after the last
		// paragraph.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	/**
	 * Gives the text of a paragraph, heading or span. With two or more children, text:s adds one
	 * space (its text:c count is not read here), spans are handled recursively, plain text is
	 * copied, and other children are skipped. With fewer children the whole text content is used.
	 */
	private static String handleTextNode(Node node) {
		StringBuilder sb = new StringBuilder();
		NodeList children = node.getChildNodes( );		
		if((node.getNodeName( ).equals(TEXT_P) || node.getNodeName( ).equals(TEXT_H)) 
				&& node.getPreviousSibling( ) != null 
				&& (node.getPreviousSibling( ).getNodeName( ).equals( TEXT_P ) 
				|| node.getPreviousSibling( ).getNodeName( ).equals( TEXT_H ))) {
			sb.append( "\n" );
		}
		if (children.getLength( ) >= 2) {
			for (int j = 0; j < children.getLength( ); j++) {
				Node cur = children.item( j );
				if (cur.getNodeName( ).equals( TEXT_S ))
					sb.append( " " );
				else if (cur.getNodeName( ).equals( TEXT_SPAN ))
					sb.append( handleTextNode( cur ) );
				else if (cur.getNodeName( ).equals( "#text" ))
					sb.append( cur.getTextContent( ) );
			}
		} else {
			sb.append( node.getTextContent( ) );
		}
		return sb.toString();
	}
	
	/**
	 * Builds a rich text from the placeholder through the normal creation path, then removes each
	 * direct child of office:text whose full text equals the placeholder, keeping the template's
	 * styles and structure.
	 */
	private static MDFRichText generateEmptyRichText() {
		
		MDFRichText richText = createMDFRichTextFromString( REMOVE_PLACEHOLDER );
		final Document document = openDocument( richText );
		final Node contentNode = findContentBodyNode( document );
		
		final NodeList subNodes = contentNode.getChildNodes( );
		final int subNodeSize = subNodes.getLength( );
		for ( int subNodeCount1 = 0; subNodeCount1 < subNodeSize; subNodeCount1++ ) {
			final Node subNode1 = subNodes.item( subNodeCount1 );
			if ( subNode1.getNodeName( ).equals( OFFICE_TEXT )) {
				// remove placeholder text 
				NodeList paragraphNodeList = subNode1.getChildNodes( );
				for (int lineCount = 0; lineCount < paragraphNodeList.getLength( ); lineCount++) {
					final Node pNodeCandidate = paragraphNodeList.item( lineCount );
					String foundText = pNodeCandidate.getTextContent( );
					if ( foundText.equals( REMOVE_PLACEHOLDER ) ) {
						Node parentNode = pNodeCandidate.getParentNode( );
						parentNode.removeChild( pNodeCandidate );
					}
				}
			}
		}
		return MDFLegacyUtilActivator.getDefault( ).getRichTextCreator( ).createMDFRichText( document, false );
		
	}
	
	/**
	 * Returns the parsed content.xml, or null after logging when parsing fails; callers in this
	 * class use the result without checking for null.
	 */
	private static Document openDocument(final MDFRichText richText) {
		Document document = null;
		try {
			final byte[] content_xml = richText.getRichTextContent( ).get( "content.xml" );
			final DocumentBuilderFactory factory = createContentXMLBuilderFactory( );
			final DocumentBuilder builder = factory.newDocumentBuilder( );
			final InputStream stream = new ByteArrayInputStream(content_xml);
			document = builder.parse( stream );
		}
		catch ( IOException | ParserConfigurationException
				| SAXException e ) {
			Log.logException( "Error while opening richt text", e );
		}
		return document;
	}
	
	/**
	 * Checks only the first path segment against MDFRichText.IGNORED_ODT_CONTENTS, e.g.
	 * "Pictures/a.png" is checked as "Pictures", so a listed folder ignores every entry below it.
	 */
	public static boolean ignoreEntry(final String entryName) {
		String e = entryName;
		int idx = e.indexOf(SLASH);
		if (idx != -1) {
			e = e.substring(0, idx);
		}
		return MDFRichText.IGNORED_ODT_CONTENTS.contains(e);
	}
	
	public static boolean isRichText(final MDFObject mdfObject, final String name) {
		return isRichText(mdfObject.mdfGetClass(), name);
	}
	
	public static boolean isRichText(final MDFClass<? extends MDFObject> mdfClazz, final String attributeName) {		
		// True when the class has the feature under its shortened name and the feature's type is
		// MDFRichText or a subtype of it.
		final MDFFeatureInfo featureInfo = mdfClazz.mdfGetFeatureInfoIfFeatureExists(MDFObjectUtil.shortenName(attributeName));
		if (featureInfo != null && MDFRichText.class.isAssignableFrom(featureInfo.getFeatureType())) {
			return true;
		}
		return false;
	}

	/**
	 * Wraps every rich text attribute of every object registered in the package's XMI id map in a
	 * StorableRichText, with the owner's UUID.
	 */
	public static Set<StorableRichText> findRichTextsToImport(final MDFOutermostPackage outermostPackage) {
		final Set<StorableRichText> storableRichTexts = new HashSet<>();
		for (final MDFObject mdfObject : outermostPackage.getXMIID2MDFObject().values()) {
			for (final Map.Entry<AttributeKey, MDFRichText> attributeName2richText : MDFObjectUtil.getMDFRichTextsFromArtifact(mdfObject).entrySet()) {
				final AttributeKey attributeKey = attributeName2richText.getKey();
				final MDFRichText richText = attributeName2richText.getValue();
				final String fileId = richText.getFileId();
				// A missing fileId is only logged; the rich text is still included.
				if (fileId == null || fileId.isEmpty()) {
					Log.warning("The richtext:{0} has invalid fileId:{1}", new Object[] { richText.getUUID(), fileId });
				}
				final StorableRichText storableRichText = new StorableRichText(richText, attributeKey, mdfObject.getUUID());
				storableRichTexts.add(storableRichText);
			}

		}
		return storableRichTexts;
	}
	
	/**
	 * Returns the information whether the given richtext has any direct formats.
	 * @param richText The richtext to check if it has direct formats.
	 * @return Returns true if the content of the richtext has any direct formats (for example bold text) and false if not or if the given richtext is <code>null</code>.
	 */
	public static boolean hasDirectFormats( final MDFRichText richText ) {
		if ( richText != null ) {
			return richText.hasDirectFormats( );
		}
		return false;
	}

	/**
	 * Gets the location of the odt temp chaches.
	 * @return The temporbary odt cache or null if the cache hasn't been created
	 */
	public static File getTempCache() {
		return _tempCache;
	}
	
	
	public static void clearTempCache() {
		// Deletes the files in the cache but keeps the directory itself for later use.
		if (_tempCache != null && _tempCache.isDirectory( )) {
			FileUtil.deleteDirectoryContent( _tempCache );
		}
	}
	
	/**
	 * Returns the cached "<cacheName>.odt" when it exists as a file, otherwise null; also null
	 * when there is no cache directory.
	 */
	public static File getCachedTempFile(final String cacheName) {
		if (_tempCache != null && _tempCache.isDirectory( )) {
			File cacheFile = new File(_tempCache, cacheName+".odt");
			if (cacheFile.isFile( ))
				return cacheFile;
			return null;
		}
		return null;
	}
	
	public static void cacheTempFile(final File toCache, final String cacheName) {
		if (_tempCache != null && _tempCache.isDirectory( )) {
			File cacheFile = new File(_tempCache, cacheName+".odt");
			// The first file cached under a name is kept; later calls with the same name do
			// nothing, so a changed source file is not picked up until the cache is cleared.
			if (cacheFile.isFile( ))
				return;
			try {
				Files.copy( toCache.toPath( ), cacheFile.toPath( ), StandardCopyOption.REPLACE_EXISTING );
				// Registered after the directory, so it is deleted before the directory at exit.
				cacheFile.deleteOnExit( );
			}
			catch ( IOException e ) {
				Log.logException( "", e );
			}
		}
	}
	
	/**
	 * Creates a new empty rich text.
	 * 
	 * @return The created rich text.
	 */
	public static MDFRichText createEmptyRichText() {
		// Delegates to the rich text creator, unlike generateEmptyRichText, which goes through the
		// template and the placeholder.
		return MDFLegacyUtilActivator.getDefault( ).getRichTextCreator( ).createEmptyRichText( );
	}

}
