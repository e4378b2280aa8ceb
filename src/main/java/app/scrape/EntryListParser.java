/*
 * Turns an HTML table into Info records, one for each row of the first tbody, each holding a
 * numeric id, a title and a date string. A document without a tbody gives an empty list.
 */
package app.scrape;

import app.model5.Info;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EntryListParser {
    public static List<Info> parseRows(String html) {
        List<Info> result = new ArrayList<>();
        Element decodedHtml = Jsoup.parse(html);
        Element entities = decodedHtml.getElementsByTag("tbody").first();
        if (entities != null) {
            Elements elements = entities.getElementsByTag("tr");
            for (Element elem : elements) {
                int id = -1;
                String dataDate, title;
                Elements datas = elem.getElementsByTag("td");
                // The element with class ope supplies the title and the id, taken from the last
                // path segment of its href: "/entries/123" and "/entries/123/" both give 123,
                // since split drops trailing empty strings. A non-numeric segment throws
                // NumberFormatException out of parseRows.
                Element openButton = elem.getElementsByClass("ope").first();
                for (Element data : datas) {
                    String dataContent = data.text();
                }
                // The row's last cell holds the date, and a row without cells gets an empty
                // string; a row without an ope element keeps id -1 and an empty title.
                Element pl = datas.last();
                if (openButton != null) {
                    title = openButton.text().trim();
                    String href = openButton.attr("href");
                    id = Integer.parseInt(href.split("/")[href.split("/").length - 1]);
                } else {
                    title = "";
                }

                dataDate = pl != null ? pl.text() : "";

                result.add(new Info(id, title, dataDate));
            }
        }
        return result;
    }

}
