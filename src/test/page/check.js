// Run by check.sh inside a copy of assets/terminal.html: calls the page as TerminalView's scripts
// do and writes PASS, or what went wrong, into #result.
var errors = [];
function row(i) { return (nb.e.children[i] || { textContent: "<none>" }).textContent; }
function expect(what, got, want) { if (got !== want) errors.push(what + ": got [" + got + "] want [" + want + "]"); }

srb = h = 4; w = 10;
// "hello\r\nworld", then the cursor to row 1 column 3 and one letter over the first l
p("hello"); cr(); p("\nworld"); cp(1, 3); p("X"); sca(); window.variable = gcr();
expect("row 1", row(0), "heXlo");
expect("row 2", row(1), "world");
var rect = window.variable.split(" ").map(Number), d = window.devicePixelRatio || 1;
expect("caret left", rect[0], Math.round((nb.e.children[0].offsetLeft + 3 * cw) * d));
expect("caret top", rect[1], Math.round(nb.e.children[0].offsetTop * d));
// erase below from row 2 column 3, then above from row 1 column 2
cp(2, 3); edb(); cp(1, 2); eda(); sc();
expect("edb", row(1), "wo");
expect("eda", row(0), "  Xlo");
// a screen cleared as TerminalView.clear() does; text wraps at w and the top line scrolls off
cp(1, 1); ed(); p("0123456789ab"); cr(); p("\nc"); cr(); p("\nd"); cr(); p("\ne"); sc();
expect("wrapped", row(0) + "|" + row(1), "0123456789|ab");
expect("scrolled", nb.top + "|" + row(nb.top) + "|" + row(nb.top + 3), "1|ab|e");
// colours and bold reach the text; inverse swaps them
tc = "#cd0000"; bold = true; p("R"); tc = ""; bold = false; inverse = true; p("I"); ri(); sc();
var spans = nb.e.children[nb.top + 3].getElementsByTagName("span");
expect("colour", getComputedStyle(spans[1]).color + " " + getComputedStyle(spans[1]).fontWeight, "rgb(205, 0, 0) 700");
expect("inverse", getComputedStyle(spans[2]).backgroundColor, "rgb(0, 0, 0)");
// the alternate screen hides the normal one and gives it back untouched
ba(); cp(1, 1); p("alt"); sc();
expect("alternate", ab.e.textContent + "|" + getComputedStyle(nb.e).display, "alt|none");
bn(); sc();
expect("normal", row(nb.top + 3) + "|" + getComputedStyle(ab.e).display, "eRI|none");

var out = document.createElement("div");
out.id = "result";
out.textContent = errors.length ? "FAIL " + errors.join("; ") : "PASS";
document.body.appendChild(out);
