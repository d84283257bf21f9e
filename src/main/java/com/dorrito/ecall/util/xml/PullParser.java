/*
 * Turns XML replies into Message objects for the four request types that answer in XML. One shared
 * instance holds a single XmlPullParser, created lazily in getInstance. parse is synchronized so
 * only one reply at a time feeds that parser, and it routes the bytes by RequestId to a routine
 * for that type. Each routine points the parser at the new stream and walks events until
 * END_DOCUMENT, reacting only to start tags. It pairs the collected payload with the respCode
 * value, which stays 0 when the tag is absent; other ids yield null.
 */
package com.dorrito.ecall.util.xml;

import android.util.Log;

import com.dorrito.ecall.common.data.Message;
import com.dorrito.ecall.common.data.Skin;
import com.dorrito.ecall.util.http.request.Request;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParser {
	private static PullParser ins;

	/**
	 * Reused across calls; each parse routine resets it with setInput before reading.
	 */
	private XmlPullParser parser;

	private PullParser() {
	}

	public static synchronized PullParser getInstance() {
		if (null == ins) {
			ins = new PullParser();

			try {
				// If creation fails the error is only logged and parser stays null, so each later
				// parse reaches its catch block and returns code 0 with no payload.
				ins.parser = XmlPullParserFactory.newInstance().newPullParser();
			} catch (XmlPullParserException e) {
				Log.e("e", "getInstance", e);
			}
		}

		return ins;
	}

	public synchronized Message parse(Request.RequestId id, byte[] response) {
		ByteArrayInputStream bis = new ByteArrayInputStream(response);
		Message message = null;
		switch (id) {
		case CHECK_SKIN:
			message = parseSkinResponse(bis);
			break;
		case BUY_SKIN:
			message = parseBuyResponse(bis);
			break;

		case HELP:
			message = parseHelp(bis);
			break;

		case ABOUT:
			message = parseAbout(bis);
			break;

		default:
			break;
		}

		return message;
	}

	/**
	 * Joins every Question and Answer text into one StringBuilder in document order, each followed
	 * by a newline, e.g. Q then A gives "Q\nA\n"; respMsg becomes the Message extra.
	 */
	private Message parseHelp(ByteArrayInputStream bis) {
		String extra = null;
		int respCode = 0;
		StringBuilder info = null;
		try {
			parser.setInput(bis, "utf8");
			int eventType = parser.getEventType();

			do {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("respCode".equals(parser.getName())) {
						// nextText reads the element's text and leaves the parser on its end tag,
						// so the following next() moves past it; a non-numeric code throws and
						// ends the walk.
						respCode = Integer.valueOf(parser.nextText());

					} else if ("respMsg".equals(parser.getName())) {
						extra = parser.nextText();

					} else if ("HelpInfo".equals(parser.getName())) {
						// Each HelpInfo tag starts a fresh buffer, dropping earlier text; a
						// Question or Answer before any HelpInfo throws, which ends parsing and
						// returns what was gathered.
						info = new StringBuilder();
						
					} else if ("Question".equals(parser.getName())) {
						info.append(parser.nextText()).append('\n');

					} else if ("Answer".equals(parser.getName())) {
						info.append(parser.nextText()).append('\n');
					}

					break;
				}
				eventType = parser.next();

			} while (XmlPullParser.END_DOCUMENT != eventType);
		} catch (Exception e) {
			Log.e("xml", "", e);
		}

		return Message.obtainMessage(info, respCode).setExtra(extra);
	}
	
	/**
	 * Same walk as parseHelp, but the buffer starts at the About tag and collects content
	 * elements.
	 */
	private Message parseAbout(ByteArrayInputStream bis) {
		String extra = null;
		int respCode = 0;
		StringBuilder info = null;
		try {
			parser.setInput(bis, "utf8");
			int eventType = parser.getEventType();

			do {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("respCode".equals(parser.getName())) {
						respCode = Integer.valueOf(parser.nextText());

					} else if ("respMsg".equals(parser.getName())) {
						extra = parser.nextText();

					} else if ("About".equals(parser.getName())) {
						info = new StringBuilder();
						
					} else if ("content".equals(parser.getName())) {
						info.append(parser.nextText()).append('\n');
					}

					break;
				}
				eventType = parser.next();

			} while (XmlPullParser.END_DOCUMENT != eventType);
		} catch (Exception e) {
			Log.e("xml", "", e);
		}

		return Message.obtainMessage(info, respCode).setExtra(extra);
	}

	/**
	 * Builds a list of Skin objects in which child tags fill whichever Skin was created last, so
	 * their order in the reply decides which skin they belong to.
	 */
	private Message parseSkinResponse(ByteArrayInputStream bis) {
		String extra = null;
		int respCode = 0;
		List<Skin> skins = null;
		Skin skin = null;

		try {
			parser.setInput(bis, "utf8");
			int eventType = parser.getEventType();

			do {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("respCode".equals(parser.getName())) {
						respCode = Integer.valueOf(parser.nextText());

					} else if ("respMsg".equals(parser.getName())) {
						extra = parser.nextText();

					} else if ("SkinList".equals(parser.getName())) {
						skins = new ArrayList<Skin>();

					} else if ("Skin".equals(parser.getName())) {
						skin = new Skin();
						skins.add(skin);

					} else if ("SkinID".equals(parser.getName())) {
						skin.setId(parser.nextText());

					} else if ("Name".equals(parser.getName())) {
						skin.setName(parser.nextText());

					} else if ("Description".equals(parser.getName())) {
						skin.setDescription(parser.nextText());

					} else if ("Buy".equals(parser.getName())) {
						// Boolean.valueOf yields true only for the text "true" in any letter case;
						// "1" or "yes" give false.
						skin.setBought(Boolean.valueOf(parser.nextText()));

					} else if ("URL".equals(parser.getName())) {
						skin.setUrl(parser.nextText());

					} else if ("DefaultSkin".equals(parser.getName())) {
						// DefaultSkin opens a new entry just as Skin does, so the default sits in
						// the same list and is filled by the tags that follow it.
						skin = new Skin();
						skins.add(skin);
					}

					break;
				}
				eventType = parser.next();

			} while (XmlPullParser.END_DOCUMENT != eventType);
		} catch (Exception e) {
			Log.e("xml", "", e);
		}

		return Message.obtainMessage(skins, respCode).setExtra(extra);
	}

	/**
	 * Reads only respCode and respMsg, returning the message text as the payload with no extra;
	 * parse errors are discarded without logging and the values read so far are kept.
	 */
	private Message parseBuyResponse(ByteArrayInputStream bis) {
		int respCode = 0;
		String data = null;
		try {
			parser.setInput(bis, "utf8");
			int eventType = parser.getEventType();

			do {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("respCode".equals(parser.getName())) {
						respCode = Integer.valueOf(parser.nextText());
					} 
					
					// A separate if rather than else-if; after nextText on respCode the parser
					// sits on that end tag, whose name is still respCode, so this check cannot
					// match the same element.
					if ("respMsg".equals(parser.getName())) {
						data = parser.nextText();
					}
					break;
				}
				eventType = parser.next();
			} while (XmlPullParser.END_DOCUMENT != eventType);
		} catch (Exception e) {
		}

		return Message.obtainMessage(data, respCode);
	}
}
