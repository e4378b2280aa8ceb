// Stand-in for html-textview's ClickableTableSpan (org.sufficientlysecure:html-textview, not on Maven
// Central): the clickable part standing for a table; subclasses say what a tap does and make copies.
package org.sufficientlysecure.htmltextview;

import android.text.style.ClickableSpan;

public abstract class ClickableTableSpan extends ClickableSpan {
    protected String tableHtml;

    /** A new span of the same kind, one per table. */
    public abstract ClickableTableSpan newInstance();

    public void setTableHtml(String tableHtml) {
        this.tableHtml = tableHtml;
    }

    public String getTableHtml() {
        return tableHtml;
    }
}
