package com.app.terminal;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * A TerminalView that reads the session's output as an ANSI/VT100/xterm terminal: escape sequences
 * become TerminalView's own calls, flushed to the page after each chunk. Keys typed go to the
 * adapter as the bytes a terminal sends.
 */
public class EmulatorView extends TerminalView {
	// An escape sequence cut off at the end of a chunk waits here for the next one
	private final StringBuilder pending = new StringBuilder();

	public EmulatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdsShown(boolean shown) {
		setAdVisible(shown);
	}

	public void setTerminalSize(int rows, int columns) {
		setSize(rows, columns);
	}

	public void refreshCaret() {
		updateCaret();
	}

	@Override
	public void onOutput(String data) {
		pending.append(data);
		String s = pending.toString();
		pending.setLength(0);
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c != '\u001b') {
				// Text, tab and the controls appendText knows (\n \r \b BEL); other controls and DEL are dropped
				if ((c >= ' ' && c != '\u007f') || c == '\n' || c == '\r' || c == '\b' || c == '\u0007' || c == '\t')
					text.append(c);
				i++;
				continue;
			}
			appendText(text.toString());
			text.setLength(0);
			int end = escape(s, i);
			if (end < 0) {
				pending.append(s, i, s.length());
				break;
			}
			i = end;
		}
		appendText(text.toString());
		flushPending(null);
	}

	/** Runs the sequence starting with ESC at start; returns the index after it, or -1 when incomplete. */
	private int escape(String s, int start) {
		if (start + 1 >= s.length()) return -1;
		char c = s.charAt(start + 1);
		if (c == '[') {
			int i = start + 2;
			while (i < s.length() && (s.charAt(i) < '@' || s.charAt(i) > '~')) i++;
			if (i >= s.length()) return -1;
			csi(s.substring(start + 2, i), s.charAt(i));
			return i + 1;
		} else if (c == ']') {
			// Operating system command (window title ...), up to BEL or ESC \
			for (int i = start + 2; i < s.length(); i++) {
				if (s.charAt(i) == '\u0007') return i + 1;
				if (s.charAt(i) == '\u001b' && i + 1 < s.length()) return i + 2;
			}
			return -1;
		} else if (c == '(' || c == ')' || c == '#') {
			// Character set designation: one more character
			return start + 3 <= s.length() ? start + 3 : -1;
		} else if (c == 'c') {
			clear();
		}
		return start + 2;
	}

	private void csi(String params, char command) {
		boolean privateMode = params.startsWith("?");
		String[] fields = (privateMode ? params.substring(1) : params).split(";", -1);
		int[] p = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			try {
				p[i] = fields[i].isEmpty() ? 0 : Integer.parseInt(fields[i]);
			} catch (NumberFormatException e) {
				p[i] = 0;
			}
		}
		int n = Math.max(p[0], 1);
		if (privateMode) {
			if (p[0] == 47 || p[0] == 1047 || p[0] == 1049) {
				if (command == 'h') useAlternateBuffer();
				else if (command == 'l') useNormalBuffer();
			}
			return;
		}
		switch (command) {
		case 'H':
		case 'f':
			setCursorPosition(n, p.length > 1 ? Math.max(p[1], 1) : 1);
			break;
		case 'A':
			moveCursor(-n, 0);
			break;
		case 'B':
			moveCursor(n, 0);
			break;
		case 'C':
			moveCursor(0, n);
			break;
		case 'D':
			moveCursor(0, -n);
			break;
		case 'G':
			appendText("\r");
			moveCursor(0, n - 1);
			break;
		case 'd':
			moveCursor(-getRows(), 0);
			moveCursor(n - 1, 0);
			break;
		case 'J':
			if (p[0] == 0) eraseDisplayBelow();
			else if (p[0] == 1) eraseDisplayAbove();
			else eraseDisplay();
			break;
		case 'K':
			if (p[0] == 0) eraseLineRight();
			else if (p[0] == 1) eraseLineLeft();
			else eraseLine();
			break;
		case 'L':
			insertLines(n);
			break;
		case 'M':
			deleteLines(n);
			break;
		case 'P':
			deleteChars(n);
			break;
		case 'r':
			setScrollRegion(n, p.length > 1 && p[1] > 0 ? p[1] : getRows());
			break;
		case 'm':
			sgr(p);
			break;
		}
	}

	private void sgr(int[] p) {
		for (int i = 0; i < p.length; i++) {
			int a = p[i];
			if (a == 0) {
				clearTextColor();
				clearTextBackground();
				setBold(false);
				resetInverse();
			} else if (a == 1) {
				setBold(true);
			} else if (a == 22) {
				setBold(false);
			} else if (a == 7) {
				setInverse(true);
			} else if (a == 27) {
				resetInverse();
			} else if (a >= 30 && a <= 37) {
				setTextColor(color(a - 30));
			} else if (a >= 90 && a <= 97) {
				setTextColor(color(a - 90 + 8));
			} else if (a == 39) {
				clearTextColor();
			} else if (a >= 40 && a <= 47) {
				setTextBackgroundColor(color(a - 40));
			} else if (a >= 100 && a <= 107) {
				setTextBackgroundColor(color(a - 100 + 8));
			} else if (a == 49) {
				clearTextBackground();
			} else if ((a == 38 || a == 48) && i + 2 < p.length && p[i + 1] == 5) {
				if (a == 38) setTextColor(color(p[i + 2] & 0xFF));
				else setTextBackgroundColor(color(p[i + 2] & 0xFF));
				i += 2;
			} else if ((a == 38 || a == 48) && i + 4 < p.length && p[i + 1] == 2) {
				int rgb = (p[i + 2] & 0xFF) << 16 | (p[i + 3] & 0xFF) << 8 | (p[i + 4] & 0xFF);
				if (a == 38) setTextColor(rgb);
				else setTextBackgroundColor(rgb);
				i += 4;
			}
		}
	}

	/** The xterm 256-colour palette: 16 system colours, a 6x6x6 cube, then 24 greys. */
	static int color(int index) {
		if (index < 16) return SYSTEM_COLORS[index];
		if (index < 232) {
			index -= 16;
			return CUBE[index / 36] << 16 | CUBE[index / 6 % 6] << 8 | CUBE[index % 6];
		}
		int grey = 8 + (index - 232) * 10;
		return grey << 16 | grey << 8 | grey;
	}

	private static final int[] SYSTEM_COLORS = {0x000000, 0xCD0000, 0x00CD00, 0xCDCD00, 0x0000EE, 0xCD00CD, 0x00CDCD, 0xE5E5E5,
			0x7F7F7F, 0xFF0000, 0x00FF00, 0xFFFF00, 0x5C5CFF, 0xFF00FF, 0x00FFFF, 0xFFFFFF};
	private static final int[] CUBE = {0, 95, 135, 175, 215, 255};

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return new BaseInputConnection(this, false) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				if (adapter != null) adapter.write(text.toString());
				return true;
			}

			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				for (int i = 0; i < beforeLength; i++) onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				return true;
			}

			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) onKeyDown(event.getKeyCode(), event);
				// Text an input method composed comes as one event with its characters
				else if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null && adapter != null) adapter.write(event.getCharacters());
				return true;
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String s = keySequence(keyCode, event);
		if (s == null || adapter == null) return super.onKeyDown(keyCode, event);
		adapter.write(s);
		return true;
	}

	/** The bytes a terminal sends for a key, or null for a key it leaves to the system. */
	static String keySequence(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DEL: return "\u007f";
		case KeyEvent.KEYCODE_FORWARD_DEL: return "\u001b[3~";
		case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER: return "\r";
		case KeyEvent.KEYCODE_TAB: return "\t";
		case KeyEvent.KEYCODE_ESCAPE: return "\u001b";
		case KeyEvent.KEYCODE_DPAD_UP: return "\u001bOA";
		case KeyEvent.KEYCODE_DPAD_DOWN: return "\u001bOB";
		case KeyEvent.KEYCODE_DPAD_RIGHT: return "\u001bOC";
		case KeyEvent.KEYCODE_DPAD_LEFT: return "\u001bOD";
		case KeyEvent.KEYCODE_MOVE_HOME: return "\u001b[H";
		case KeyEvent.KEYCODE_MOVE_END: return "\u001b[F";
		case KeyEvent.KEYCODE_INSERT: return "\u001b[2~";
		case KeyEvent.KEYCODE_PAGE_UP: return "\u001b[5~";
		case KeyEvent.KEYCODE_PAGE_DOWN: return "\u001b[6~";
		case KeyEvent.KEYCODE_F1: return "\u001bOP";
		case KeyEvent.KEYCODE_F2: return "\u001bOQ";
		case KeyEvent.KEYCODE_F3: return "\u001bOR";
		case KeyEvent.KEYCODE_F4: return "\u001bOS";
		case KeyEvent.KEYCODE_F5: return "\u001b[15~";
		case KeyEvent.KEYCODE_F6: return "\u001b[17~";
		case KeyEvent.KEYCODE_F7: return "\u001b[18~";
		case KeyEvent.KEYCODE_F8: return "\u001b[19~";
		case KeyEvent.KEYCODE_F9: return "\u001b[20~";
		case KeyEvent.KEYCODE_F10: return "\u001b[21~";
		case KeyEvent.KEYCODE_F11: return "\u001b[23~";
		case KeyEvent.KEYCODE_F12: return "\u001b[24~";
		}
		int c = event.getUnicodeChar(event.getMetaState() & ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK));
		if (c == 0) return null;
		if (event.isCtrlPressed()) {
			if (c == ' ' || c == '@') c = 0;
			else if (c == '?') c = 0x7f;
			else if (c >= '@' && c <= '~') c &= 0x1f;
		}
		String s = String.valueOf((char) c);
		return event.isAltPressed() ? "\u001b" + s : s;
	}
}
