package com.app.terminal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("AppCompatCustomView")
public class TerminalView extends FrameLayout
		implements InputListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, TerminalAdapter.AdapterListener {

	TerminalAdapter adapter;
    InputMethodManager inputMethodManager;
	boolean softInputShown;
	protected final WebView webView;

	boolean pageLoaded = false;
	StringBuilder script = new StringBuilder();

	boolean userInput = true;
	boolean caretVisible = false;
	boolean caretBlinking = true;
	int buffer = 0;

	private int rows = 24;
	private int columns = 80;

	private boolean autoRows = true;
	private boolean autoColumns = true;
	Rect previousCaretRect, caretRect;
	private boolean wrap;
	ReadyListener readyListener;
	private TerminalClickListener terminalClickListener = null;
	CursorPositionListener cursorListener;
	private boolean adVisible = true;
	private boolean overscrollArrowKeys = true;

	@SuppressWarnings("deprecation")
    public TerminalView(Context context) {
		this(context, null, 0);
	}

	public TerminalView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@SuppressWarnings("deprecation")
	public TerminalView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

        webView = new WebView(context);
        webView.setFocusable(false);
		webView.setFocusableInTouchMode(false);
		addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);

		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
		webView.setBackgroundColor(typedValue.data);

		final GestureDetector gestureDetector = new GestureDetector(context, this);
		webView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				if (url.equalsIgnoreCase("file://terminal.html")||url.equalsIgnoreCase("file://terminal.html/")) {
					boolean initially = !pageLoaded;
					pageLoaded = true;
					if (initially) {
						flushPending(null);
                        applySettings();
					}
				}
			}
			  
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				if (url.equals("file://caret.gif")||url.equals("file://caret.gif/")) {
					try {
						return new WebResourceResponse("image/gif", null, getResources().getAssets().open("caret.gif"));
					} catch (IOException e) {}
				} else if (url.equals("file://caret_disabled.png")||url.equals("file://caret_disabled.png/")) {
					try {
						return new WebResourceResponse("image/png", null, getResources().getAssets().open("caret_disabled.png"));
					} catch (IOException e) {}
				} else if (url.equals("file://terminal.html")||url.equals("file://terminal.html/")) {
					try {
						return new WebResourceResponse("text/html", "UTF-8", getResources().getAssets().open("terminal.html"));
					} catch (IOException e) {}
				}
				return null;
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);

		setFocusable(true);
		setFocusableInTouchMode(true);
		webView.addJavascriptInterface(this, "TerminalView");
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
            InputStream s = getResources().getAssets().open("terminal.html");
            byte[] buffer = new byte[s.available()];
            s.read(buffer);
            s.close();
			webView.loadUrl("file://terminal.html");
		} catch (IOException e) {}
	}

	public void eraseDisplayBelow() {
		script.append("edb();");
	}

	@Override
	public void setSize(int newRows, int newColumns) {
		if (newRows != 0) {
			rows = newRows;
			autoRows = false;
		}
		if (newColumns != 0) {
			columns = newColumns;
			autoColumns = false;
		}
		if (adapter != null) {
			adapter.setSize(rows, columns);
		}
		if (pageLoaded)
			webView.evaluateJavascript("srb = h = "+rows+"; w = "+columns+";", null);
	}

	@SuppressWarnings("unused")
	public abstract class ScriptCallback implements ValueCallback<String> {}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void flushPending(final ScriptCallback callback) {
		if (TextUtils.isEmpty(script)) return;
		if (!pageLoaded) return;
        if (buffer != 1) script.append("sca();");
		script.append("window.variable = gcr();");
		webView.evaluateJavascript(script.toString(), new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				Rect bounds = new Rect(0, 0, getWidth(), getHeight());
				if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.replace("\"", ""))) {
					caretRect = Rect.unflattenFromString(value.replace("\"", ""));
					View containerView = (View) getParent();
					if (buffer == 0 && containerView != null && caretRect != null && previousCaretRect != null && bounds.intersect(previousCaretRect)) {
						containerView.requestRectangleOnScreen(new Rect(caretRect), false);
					}
					previousCaretRect = caretRect;
				}
			}
		});
		script = new StringBuilder();
	}

	@Override
	public void onOutput(String text) {
		appendText(text);
	}

	public void findNext(boolean forward) {
		if (webView != null) {
			webView.findNext(forward);
		}
	}

	public void eraseLineRight() {
		script.append("elr();");
	}

	public void deleteChars(int count) {
		script.append("dc(" + count + ");");
	}

	public void moveCursor(int r, int c) {
		script.append("cm(" + r + ", " + c + ");");
	}

	public void findAll(String search) {
		if (webView != null) {
			webView.findAllAsync(search);
		}
	}

	public void setAdVisible(boolean visible) {
		adVisible = visible;
		if (pageLoaded) {
			if (visible) {
				webView.evaluateJavascript("ad_show=true;", null);
			} else {
				webView.evaluateJavascript("ad_show=false;", null);
			}
		}
	}

	public void eraseLine() {
		script.append("el();");
	}

	public void deleteLines(int count) {
		script.append("dl(" + count + ");");
	}

	public void setCursorPosition(int row, int col) {
		script.append("cp(" + row + ", " + col + ");");
		if (cursorListener != null) {
			cursorListener.onCursorPositionChanged(row, col);
		}
	}

	public void appendText(String text) {
		if (TextUtils.isEmpty(text)) return;
		StringBuilder sb = new StringBuilder(text);

		StringBuilder newString = new StringBuilder(sb.capacity());
		for (int i = 0; i < sb.length(); i++) {
			switch (sb.charAt(i)) {
			case '\n':
				newString.append("\\n");
				break;
			case '\r':
				if (newString.length() != 0) {
					script.append("p(\"" + newString.toString() + "\");");
					newString.setLength(0);
				}
				script.append("cr();");
				break;
			case '\b':
				if (newString.length() != 0) {
					script.append("p(\"" + newString.toString() + "\");");
					newString.setLength(0);
				}
				script.append("b();");
				break;
			case '\u0007':
				if (newString.length() != 0) {
					script.append("p(\"" + newString.toString() + "\");");
					newString.setLength(0);
				}
				break;
			case '"':
				newString.append("\\\"");
				break;
			case '\\':
				newString.append("\\\\");
				break;
			case '\'':
				newString.append("\\'");
				break;
			default:
				newString.append(sb.charAt(i));
			}
		}
		if (newString.length() != 0) {
			script.append("p(\"" + newString.toString() + "\");");
		}
	}

	public TerminalAdapter getAdapter() {
		return adapter;
	}

	public int getBuffer() {
		return buffer;
	}

	public int getColumns() {
		return columns;
	}

	@JavascriptInterface
	public boolean getOverscrollArrowKeys() {
		return this.overscrollArrowKeys;
	}

	public int getRows() {
		return rows;
	}

	public boolean getUserInput() {
		return userInput;
	}

	public void applySettings() {
		if (readyListener != null) {
			readyListener.onReady();
		}
		this.setCaretVisibility(caretVisible);
		this.setCaretBlinking(caretBlinking);
		this.setAdVisible(adVisible);
		this.setWrap(wrap);
		this.setSize(autoRows ? 0 : rows, autoColumns ? 0 : columns);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void clear() {
		script.append("cp(1,1); ed();");
	}

	public void clearTextBackground() {
		script.append("bc=\"\";");

	}

	public void clearTextColor() {
		script.append("tc=\"\";");
	}

	public void eraseDisplay() {
		script.append("ed();");
	}

	public void eraseLineLeft() {
		script.append("ell();");
	}

	public void eraseDisplayAbove() {
		script.append("eda();");
	}

	public void insertLines(int count) {
		script.append("il(" + count + ");");
	}

	public void resetInverse() {
		script.append("ri();");
	}

	public void setScrollRegion(int top, int bottom) {
		script.append("sr(" + top + ", " + bottom + ");");
	}

	public void updateCaret() {
        webView.evaluateJavascript("sc();window.variable = gcr();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.replace("\"", ""))) {
                    Rect bounds = new Rect(0, 0, getWidth(), getHeight());
                    caretRect = Rect.unflattenFromString(value.replace("\"", ""));
                    View containerView = (View) getParent();
                    if (containerView != null && caretRect != null && previousCaretRect != null && !bounds.contains(previousCaretRect)) {
                        containerView.requestRectangleOnScreen(new Rect(caretRect), false);
                    }
                    previousCaretRect = caretRect;
                }
            }
        });
    }

	public void useAlternateBuffer() {
		script.append("ba();");
		buffer = 1;
	}

	public void useNormalBuffer() {
		script.append("bn();sc();");
		buffer = 0;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return userInput;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// Called from the page (on its own thread, so applied on the UI thread); a dimension is applied only while it is still auto-sized
	@JavascriptInterface
	public void setMeasuredDimensions(final int measuredRows, final int measuredColumns) {
		post(new Runnable() { public void run() {
		setSize(autoRows?measuredRows:0, autoColumns?measuredColumns:0);
		} });
	}

	public void setOnCursorPositionChangedListener(CursorPositionListener listener) {
		this.cursorListener = listener;
	}

	public void setOnReadyListener(ReadyListener readyListener) {
		this.readyListener = readyListener;
		if (pageLoaded&&readyListener != null)
			readyListener.onReady();
	}

	public void setOnTerminalClickListener(TerminalClickListener terminalClickListener) {
		this.terminalClickListener = terminalClickListener;
	}

	public void setOverscrollArrowKeys(boolean overscrollArrowKeys) {
		this.overscrollArrowKeys = overscrollArrowKeys;
	}

	public void setRowOptimization(boolean ro) {
		script.append("ro="+ro+";");
	}

	@SuppressWarnings("deprecation")
	public void setAdapter(TerminalAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.setListener(null);
			this.useNormalBuffer();
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.setListener(this);
			adapter.setSize(rows, columns);
		}
	}

	public void setBold(boolean bold) {
		script.append("bold="+bold+";");
	}

	public void setCaretBlinking(boolean blinking) {
		caretBlinking = blinking;
		if (pageLoaded) {
			if (blinking) {
				webView.evaluateJavascript("ca(\"cursor\");", null);
			} else {
				webView.evaluateJavascript("ca(\"cursor_disabled\");", null);
			}
		}
	}

	public void setCaretVisibility(boolean visible) {
		caretVisible = visible;
		if (pageLoaded) {
			if (visible) {
				webView.evaluateJavascript("cs();", null);
			} else {
				webView.evaluateJavascript("ch();", null);
			}
		}
	}

	public void setInverse(boolean inverse) {
		script.append("inverse="+inverse+";");
	}

	public void setTextBackgroundColor(int color) {
		script.append("bc=\"#"+String.format("%06x", color&0xFFFFFF)+"\";");
	}

	public void setTextColor(int color) {
		script.append("tc=\"#"+String.format("%06x", color&0xFFFFFF)+"\";");
	}

	public void setUserInput(boolean enabled) {
		userInput = enabled;
		if(!userInput) {
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS,
			        new ResultReceiver(null) {
			            @Override
			            protected void onReceiveResult(int resultCode, Bundle resultData) {
			                switch (resultCode) {
			                case InputMethodManager.RESULT_SHOWN:
			                case InputMethodManager.RESULT_UNCHANGED_SHOWN:
			                    softInputShown = true;
			                    break;

			                case InputMethodManager.RESULT_HIDDEN:
			                case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
			                    softInputShown = false;
			                    break;
			                }
			            }
			        });
		}
	}

	@Override
	public void setWrap(boolean wrap) {
		if (this.wrap != wrap) {
			this.wrap = wrap;
		}
		if (wrap&&pageLoaded) {
			webView.evaluateJavascript("document.body.style.whiteSpace = 'pre-wrap'", null);
		} else {
			webView.evaluateJavascript("document.body.style.whiteSpace = 'pre'", null);
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		adapter.write("\t");
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (userInput) {
            inputMethodManager.showSoftInput(this, 0);
        }
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

    @JavascriptInterface
	public void onTerminalClick(int x1, int y1, int x2, int y2) {
		if (terminalClickListener != null) {
			terminalClickListener.onClick(x1, y1, x2, y2);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	// Called from the page on its own thread: a key goes to the adapter on the UI thread, where a local echo reaches the page
	private void writeOnUiThread(final String keys) {
		post(new Runnable() { public void run() {
		adapter.write(keys);
		} });
	}

	@JavascriptInterface
	public void sendDownArrowKey() {
		writeOnUiThread("\u001bOB");
	}

	@JavascriptInterface
	public void sendLeftArrowKey() {
		writeOnUiThread("\u001bOD");
	}

	@JavascriptInterface
	public void sendRightArrowKey() {
		writeOnUiThread("\u001bOC");
	}

	@JavascriptInterface
	public void sendUpArrowKey() {
		writeOnUiThread("\u001bOA");
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void clearSearch() {
        if (webView != null) {
            webView.clearMatches();
        }
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	public interface ReadyListener {
		void onReady();
	}

	interface TerminalClickListener {
		void onClick(int x1, int y1, int x2, int y2);
	}

	interface CursorPositionListener {
		void onCursorPositionChanged(int row, int column);
	}

}
