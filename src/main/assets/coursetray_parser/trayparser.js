/* Course tray page parser. CoursePageParser joins these lines into one (so no line comments and
   every statement ends with a semicolon), puts the item id of a count or sign-up request in place
   of the CTID placeholder, and appends the page as a parenthesised string: the last line below is
   then called with it, and the JSON text it returns is the result. Entries by respCode:
   0 error {title, content}, 1 extras {extras: style sheet of the item colours},
   2 tray {id, title, description, content: ul > li per group with .palkki-caption, .tray-others and
   one link per item}, 3 info {id, content: table rows of the item}, 5 set {id, params}. */
var CTID = "<<<CTID>>>";
function attr(tag, name) {
    var m = new RegExp(name + "=\"([^\"]*)\"").exec(tag);
    return m ? m[1] : "";
}
function esc(text) {
    return String(text).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;");
}
function parsePage(page) {
    var out = [];
    var items = [];
    var re = /<li class="tray-item"([^>]*)><b>([^<]*)<\/b>\s*([^<]*)<\/li>/g;
    var m;
    while ((m = re.exec(page)) !== null) {
        items.push({tag: m[1], id: attr(m[1], "data-id"), group: attr(m[1], "data-group"), limit: attr(m[1], "data-limit"),
            color: attr(m[1], "data-color"), selected: attr(m[1], "data-selected") === "true",
            students: parseInt(attr(m[1], "data-students"), 10) || 0, name: m[2], caption: m[3].trim()});
    }
    if (items.length === 0) {
        out.push({respCode: 0, title: "Course tray", content: "The page has no course tray items"});
        return JSON.stringify(out);
    }
    var css = "";
    var groups = [];
    var byGroup = {};
    var rows = "";
    for (var i = 0; i < items.length; i++) {
        var item = items[i];
        css += ".c" + i + "-off { background-color: " + item.color + "; } ";
        if (!byGroup.hasOwnProperty(item.group)) {
            byGroup[item.group] = "<li><span class=\"palkki-caption\">" + esc(item.group) + "</span><input type=\"hidden\" class=\"tray-others\" value=\"" + esc(item.limit) + "\">";
            groups.push(item.group);
        }
        byGroup[item.group] += "<a href=\"" + esc(item.id) + "\" title=\"" + esc(item.caption) + "\" class=\"c" + i + (item.selected ? "-on" : "-off") + "\">" + esc(item.name) + "</a>";
        rows += "<tr><td id=\"" + esc(item.id) + "\">" + esc(item.name) + "</td><th>" + esc(item.caption) + " (" + esc(item.group) + ")</th></tr>";
        if (item.id === CTID) {
            out.push({respCode: 5, id: item.id, params: {selected: item.selected, signedUpStudents: item.students}});
        }
    }
    var html = "<ul>";
    for (var g = 0; g < groups.length; g++) {
        html += byGroup[groups[g]] + "</li>";
    }
    html += "</ul>";
    var heading = /<h1 class="tray"([^>]*)>([^<]*)<\/h1>/.exec(page);
    out.unshift({respCode: 1, extras: css});
    out.push({respCode: 2, id: heading ? attr(heading[1], "data-id") : "", title: heading ? heading[2] : "", description: heading ? attr(heading[1], "data-description") : "", content: html});
    out.push({respCode: 3, id: CTID, content: "<table>" + rows + "</table>"});
    return JSON.stringify(out);
}
parsePage
