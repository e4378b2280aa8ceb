/*
 * Converts smiley images in chat HTML to Unicode emoji and back. convertSmileys walks the img
 * elements of a message's original HTML and takes the file name after the smiley/images/ path. For
 * a known name, it replaces that element's serialized markup in the message's current content with
 * an emoji, mutating and returning the same message. smileysToImages does the reverse on a plain
 * string, swapping each listed emoji for a fixed 23 by 23 img tag under the editor's smiley image
 * path. Both methods are static and share no state.
 */
package app.chat;

import app.model2.Message2;
import html.ContentDecoder;
import org.jsoup.nodes.Element;
import org.apache.commons.io.FilenameUtils;
import java.text.Normalizer;

public class SmileyConverter {

	/**
	 * Reads from getContentHtmlOriginalNoEnc but writes through getContentHtml and setContentHtml.
	 * Each replacement therefore applies only where the current content contains the exact text
	 * jsoup produces when serializing the matched element; markup written differently there is
	 * left as it is.
	 */
	public static Message2 convertSmileys(Message2 reply) {
		// String.replace swaps every occurrence of the serialized tag at once, so the first visit
		// converts all identical copies of a smiley and later visits to those copies change
		// nothing.
		for (Element jsoupElement : ContentDecoder.parse(reply.getContentHtmlOriginalNoEnc()).body().select("img")) {
			if (jsoupElement.attributes().hasKey("src")) {
				String src = jsoupElement.attributes().get("src");
				if (src.contains("smiley/images/")) {
					// Takes the text after the first marker: a src of
					// /shared/scripts/ckeditor/plugins/smiley/images/heart.png gives heart.png,
					// and removeExtension turns that into heart. A src ending exactly at the
					// marker makes split drop the empty trailing piece, so index 1 throws
					// ArrayIndexOutOfBoundsException.
					String path = src.split("smiley/images/")[1];
					// Cases fall through; once the tag has been replaced the later replacements find nothing
					switch (FilenameUtils.removeExtension(path)) {
					// Example: the name heart enters here and swaps the tag for the heart emoji,
					// and every case below then searches a string that no longer holds that tag.
					case "heart":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "❤️"));
					case "broken_heart":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "💔"));
					case "kiss":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😘"));
					case "envelope":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "✉️"));
					case "thumbs_down":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "👎"));
					case "thumbs_up":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "👍"));
					case "wink_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😉"));
					case "tongue_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😛"));
					case "teeth_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😁"));
					case "wassat":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "🤨"));
					case "regular_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "🙂"));
					case "embarrassed_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😟"));
					case "ninja":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😎"));
					case "shades_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "🤓"));
					case "cheerful":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😃"));
					case "silly":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "🙃"));
					case "devil_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😈"));
					case "angry_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😠"));
					case "alien":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "👽"));
					case "lightbulb":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "💡"));
					case "whistling":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "🎶"));
					case "omg_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😯"));
					case "w00t":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😮"));
					case "blink":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "🥴"));
					case "angel_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😇"));
					case "sleeping":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😴"));
					case "dizzy":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😵"));
					case "sad_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "☹️"));
					case "cry_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😭"));
					case "confused_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😕"));
					case "pinch":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😖"));
					case "getlost":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "🙁"));
					case "ermm":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😒"));
					case "sideways":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😆"));
					case "sick":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "🤧"));
					case "whatchutalkingabout_smile":
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😐"));
					case "unsure":
						// Last label; a name that matches none of the labels, including one that
						// differs only in letter case, skips the switch and leaves the tag
						// unchanged.
						reply.setContentHtml(reply.getContentHtml().replace(jsoupElement.toString(), "😳"));
					}
				}
			}
		}
		// The same message instance passed in is returned, its content having been replaced in
		// place through setContentHtml.
		return reply;
	}

	/**
	 * Accepts plain text or HTML and returns a new string; nothing is escaped, so markup already
	 * present passes through with the tags inserted beside it. The inserted tags carry the
	 * smiley/images/ path that convertSmileys detects. A null argument makes Normalizer.normalize
	 * throw NullPointerException.
	 */
	public static String smileysToImages(String content) {
		// NFC composes decomposed character sequences before matching, and the normalized text is
		// what is returned even when no emoji is present, so the result may differ from the input
		// in form though not in meaning.
		String temp = Normalizer.normalize(content, Normalizer.Form.NFC);

		// Every step follows this pattern. The contains test only skips a call, since
		// String.replace returns an equal string when the emoji is absent and otherwise swaps
		// every occurrence. The inserted tags are plain ASCII, so no later search can match text
		// that an earlier step produced.
		temp = ((temp.contains("😎")) ? temp.replace("😎",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/ninja.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("🙂")) ? temp.replace("🙂",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/regular_smile.png\" width=\"23\">")
				: temp);
		// Searches for the base character alone; whatever character follows it in the text stays
		// in place after the inserted tag.
		temp = ((temp.contains("☹")) ? temp.replace("☹",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/sad_smile.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😉")) ? temp.replace("😉",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/wink_smile.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😁")) ? temp.replace("😁",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/teeth_smile.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😕")) ? temp.replace("😕",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/confused_smile.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😛")) ? temp.replace("😛",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/tongue_smile.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😟")) ? temp.replace("😟",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/embarrassed_smile.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😐")) ? temp.replace("😐",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/whatchutalkingabout_smile.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😠")) ? temp.replace("😠",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/angry_smile.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😇")) ? temp.replace("😇",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/angel_smile.png\" width=\"23\">")
				: temp);
		// Sunglasses maps to ninja and the nerd face to shades_smile here and in convertSmileys,
		// so both methods agree on these two file names.
		temp = ((temp.contains("🤓")) ? temp.replace("🤓",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/shades_smile.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😈")) ? temp.replace("😈",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/devil_smile.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😭")) ? temp.replace("😭",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/cry_smile.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("💡")) ? temp.replace("💡",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/lightbulb.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("👎")) ? temp.replace("👎",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/thumbs_down.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("👍")) ? temp.replace("👍",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/thumbs_up.png\" width=\"23\">")
				: temp);
		// As with the sad face, only the base heart character is matched; anything following it is
		// kept.
		temp = ((temp.contains("❤")) ? temp.replace("❤",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/heart.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("💔")) ? temp.replace("💔",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/broken_heart.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😘")) ? temp.replace("😘",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/kiss.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("✉")) ? temp.replace("✉",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/envelope.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("👽️")) ? temp.replace("👽️",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/alien.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("🥴️")) ? temp.replace("🥴️",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/blink.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😃️")) ? temp.replace("😃️",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/cheerful.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😵️")) ? temp.replace("😵️",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/dizzy.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😒")) ? temp.replace("😒",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/ermm.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("🙁")) ? temp.replace("🙁",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/getlost.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😖")) ? temp.replace("😖",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/pinch.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("🤧")) ? temp.replace("🤧",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/sick.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😆")) ? temp.replace("😆",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/sideways.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("🙃")) ? temp.replace("🙃",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/silly.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😴")) ? temp.replace("😴",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/sleeping.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("😳")) ? temp.replace("😳",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/unsure.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("🤨")) ? temp.replace("🤨",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/wassat.png\" width=\"23\">")
				: temp);
		temp = ((temp.contains("🎶")) ? temp.replace("🎶",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/whistling.png\" width=\"23\">")
				: temp);
		// These two look alike but are distinct characters, mapped to w00t and omg_smile, matching
		// the labels used in convertSmileys.
		temp = ((temp.contains("😮")) ? temp.replace("😮",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/w00t.png\" width=\"23\">")
				: temp);
		// Emoji not listed in these steps stay in the text unchanged.
		temp = ((temp.contains("😯")) ? temp.replace("😯",
				"<img height=\"23\" src=\"/shared/scripts/ckeditor/plugins/smiley/images/omg_smile.png\" width=\"23\">")
				: temp);

		return temp;
	}
}
