/*
 * Displays a block of lyric text line by line, with colour spans that can fade in and out. The
 * text comes from setText or from a resource section that loadFromResource picks out by tag name,
 * which also records coloured character ranges. Then layout must run: it splits the text into
 * lines (lineStart/lineEnd) and groups those lines into pages (wrapStart). drawInRect uses these
 * arrays to draw one page, a horizontal marquee or a vertical roll. The fade fields, set by
 * startFade, are advanced once per draw and rewrite tagColor and currentColor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
作用：逐行歌词, 带染色效果
*/
public final class LyricView{
	//文件缓存
	private static ObjectList resourceData = new ObjectList();
	/**
	 * Parallel list to resourceData: the position of a resource name here is the position of its
	 * preloaded bytes there.
	 */
	private static ObjectList resourceIndex = new ObjectList();
	//可  识  别  的  标  签  
	private static char[][] tagNames = {{'H'},{'A'},{'S'},{'D'},{'I'},{'G'},{'C'},{'T'},{'P'},{'K'},{'R'}};
	//需要转义的字符
	private static char[] escapeChars = {'n' , 'p'};
	/**
	 * Holds the displayed characters with tag markup and escapes already applied; layout and
	 * drawing index into it by character offset.
	 */
	private char[] text;
	private int textLength;
	/**
	 * segmentCount is the number of display lines; lineCount is, despite its name, the number of
	 * pages, one per wrapStart entry.
	 */
	private int lineCount , segmentCount;
	/**
	 * Pixel width of the whole text on one line, set by layout only in mode 16 and used by the
	 * marquee to know when the text has left the view.
	 */
	private int textWidth;
	/**
	 * Height of all lines plus 10 pixels; mode 8 restarts its roll once scrollY passes this plus
	 * viewHeight.
	 */
	private int totalHeight;
	private int viewWidth , viewHeight;
	//外部处理后, 字符串的行信息
	private int[] lineStart, lineEnd;
	/**
	 * One entry per page holding the 1-based index of the page's first display line, so
	 * wrapStart[p - 1] - 1 indexes lineStart for page p.
	 */
	private int[] wrapStart;
	/**
	 * Records page counts at page-break points during layout.
	 */
	private int [] breakIndex;
	//行间距
	private int lineHeight;
	//滚动显示用到的变量
	private int mode;
	/**
	 * Current x offset of the mode 16 marquee, lowered by 2 on each draw.
	 */
	private int scrollX;
	/**
	 * Current roll offset for mode 8; a negative value makes the next draw restart at lineHeight.
	 */
	private int scrollY;
	//折行方式: 0 按字符折行, 其他按单词折行
	private int breakMode;
	/**
	 * When true, layout refuses to run without text.
	 */
	private static boolean nullCheck = true;
	/**
	 * Reset at the start of each draw; the centred mode appends every piece it draws.
	 */
	private String drawnText;
///////////////颜色相关变量///////////////////////////////
	//标记颜色
	private int[] tagStart = new int[30];
	/**
	 * tagEnd holds the inclusive last character offset of each coloured span, paired by index with
	 * tagStart; drawing assumes spans are stored in text order.
	 */
	private int[] tagEnd = new int[30];
	/**
	 * Current RGB of each span as drawn; the fade rewrites these entries from tagColors.
	 */
	private int[] tagColor = new int[30];
	/**
	 * tagCount is the number of stored spans; the drawing loops read only the first tagCount
	 * entries.
	 */
	private int tagIndex, tagCount;
	/**
	 * Splits 0xRRGGBB into {r, g, b}; for example 0x336699 gives {51, 102, 153}.
	 */
	private static int[] toRgbArray (int color){
		int[] result = new int[3];
		result[0] = (color >> 16) & 0x000000ff;
		result[1] = (color >> 8) & 0x000000ff;
		result[2] =  color & 0x000000ff;
		return result;
		}
	/**
	 * Inverse of toRgbArray; adding the shifted parts equals OR-ing them as long as each channel
	 * stays within 0..255, which interpolation between two such colours keeps.
	 */
	private static int fromRgbArray(int[] array){
		return (array[0]<<16) + (array[1]<<8) + array[2];
		}
	/**
	 * Colour every fade begins from, filled by startFade.
	 */
	private int[] startColor = new int[30];
	/**
	 * Per-span RGB targets of the fade, taken from the colour codes read by loadFromResource.
	 */
	private int[][] tagColors = new int[30][];
	private int[] fadedRgb = new int[3]; 
	/**
	 * fadeTotal of -1 holds the faded colours indefinitely after the rise.
	 */
	private int fadeTotal, fadeInTime, fadeTick;
	private boolean fading;
	/**
	 * Number of colour spans read by the last load; the fade loop updates that many entries.
	 */
	private int activeTagCount;
	//自动染色
	private boolean autoColor = true;
	/**
	 * Colour for text outside spans while autoColor is on; the fade moves it from startColor
	 * toward endColor.
	 */
	public int currentColor;
	private int[] endColor = {0,0,0};
	/**
	 * Replaces both lists with empty ones, so later loads of earlier preloaded names read from the
	 * classpath again.
	 */
	public static void clearCache (){//清理缓存
	   resourceData = null;
       resourceIndex = null;
	   resourceData = new ObjectList();
       resourceIndex = new ObjectList();
	   }	
	/**
	 * Adds the name and its bytes together so their positions in the two lists stay equal;
	 * loadFromResource casts the stored object to byte[].
	 */
	public static void preload(String resourceName){
		resourceIndex.add(resourceName);
		resourceData.add(Tools.readResource(resourceName));
		}
	public LyricView(int space) {
		this(space, 0);
		}
	/**
	 * lineHeight is space plus 3; for example space 17 gives 20 pixels per line. A type of 0 wraps
	 * by character; any other value wraps at spaces.
	 */
	public LyricView(int space, int type) {
		this.lineHeight = space + 3;
		this.breakMode = type;
		}
	/**
	 * Clears the text and layout, so setText or a load followed by layout must run before the next
	 * draw.
	 */
	public final void reset(){
		textLength = 0;
		text = null;
		lineStart = null;
		wrapStart = null;
		scrollY = -1;
		lineCount = 0;
		this.scrollX = viewWidth >> 1;
		}
	public final int getLineCount(){
		return lineCount;
		}
	public final char[] getText() {
		return text;
		}
	/**
	 * Copies the characters and drops every colour span, so the new text draws in a single colour
	 * until a load adds spans.
	 */
	public final void setText (String string){
		//获取字符数组数据，字符串像数组一样，从0开始索引
		char[] theChars = string.toCharArray();
		this.textLength = theChars.length;
		this.text = null;
		this.text = new char[textLength];
		System.arraycopy(theChars, 0, text, 0, textLength);
		//如果有颜色标记信息，清空
		tagStart = new int[30];
        tagEnd = new int[30];
        tagColor = new int[30];
        tagIndex = 0; tagCount = 0;
		}
	/**
	 * The mode stays set for later calls to drawAt and drawInRect.
	 */
	public final void drawWithMode(Graphics g, int lineno, int x, int y, int mode){
		this.mode = mode;
		drawAt(g, lineno, x, y);
		}	
	/**
	 * Draws with a fixed 640 by 640 clip at the origin.
	 */
	public final void drawAt(Graphics g, int lineNo, int x, int y) {
		drawInRect(g, lineNo, x, y, 0, 0, 640, 640);
		}
	/**
	 * lineNo is the 1-based page number, from 1 to getLineCount(). mode selects centred lines (4),
	 * a vertical roll (8), a marquee (16), or left-aligned lines for any other value.
	 */
	public final void drawInRect(Graphics g, int lineNo, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
		drawnText = null;
		// fadeTick advances once per draw. step rises from 1 to fadeInTime, then holds while
		// fadeTick <= fadeTotal - fadeInTime (for ever when fadeTotal is -1), leaving the last
		// colours in place, then falls as fadeTotal - fadeTick to 0, where the fade ends. Each
		// channel is start + (target - start) * step / fadeInTime: start 0, target 200, fadeInTime
		// 10, tick 5 gives 100. fadeInTime must be non-zero.
		fade:
		if (fading) {
			fadeTick++;
			int step;
			if(fadeTick <= fadeInTime) step = fadeTick;
			//保持阶段, 颜色不再变化
			else if(fadeTick <= (fadeTotal - fadeInTime) || fadeTotal == -1) break fade;
			else if ((step = fadeTotal - fadeTick) <= 0) {
				step = 0;
				fading = false;
			}
			for (int m = 0; m < activeTagCount; m++) {
					  fadedRgb[0] = startColor[0] + (tagColors[m][0]-startColor[0]) * step/fadeInTime;
				      fadedRgb[1] = startColor[1] + (tagColors[m][1]-startColor[1]) * step/fadeInTime;
				      fadedRgb[2] = startColor[2] + (tagColors[m][2]-startColor[2]) * step/fadeInTime;
				      tagColor[m] = fromRgbArray(fadedRgb);
				 }
			if (autoColor){
				fadedRgb[0] = startColor[0] + (endColor[0]-startColor[0]) * step/fadeInTime;
				fadedRgb[1] = startColor[1] + (endColor[1]-startColor[1]) * step/fadeInTime;
				fadedRgb[2] = startColor[2] + (endColor[2]-startColor[2]) * step/fadeInTime;
				this.currentColor=fromRgbArray(fadedRgb);
				}
		}
		//事实上，这个余数计算中需要精确字体的宽度
		int pad=clipWidth % dream.Game.smallFont.stringWidth(("日"));
		//设置显示“裁剪区域”
		g.setClip(clipX-pad/2, clipY, clipWidth+pad, clipHeight);
		// Each line of the page is drawn lineHeight below the previous one.
		int lineY = y;
		char[] text = this.text;
		int startIndex = wrapStart[lineNo - 1];
		int endIndex = (lineNo < lineCount) ? wrapStart[lineNo] - 1 : segmentCount;
		boolean hasColor = false;
		Font font=g.getFont();	
		switch (mode){
			case 4:
				{do{
					//m->n是需要居中的部分
					int m = lineStart[startIndex - 1];
					// m and n bound the current line as a half-open character range [m, n).
					int n = lineEnd[startIndex - 1];	
					int count = n - m;
					// Each span touching the line is drawn as three pieces: the plain text before
					// it, the span in its colour, and the plain text after it up to the line end
					// if no later span starts on this line. X offsets come from the font widths of
					// the text before each piece.
					for (int i = 0; i < tagCount; i++) {
					if (tagStart[i] >= m && tagStart[i] <= n) {
						// Plain text before the span starts after the previous span's end when
						// that span also touched this line; otherwise it starts at the line start.
						int begin = (i - 1 >= 0) && (((tagStart[i - 1] >= m && tagStart[i - 1] <= n) || ((tagEnd[i - 1] >= m && tagEnd[i - 1] < n))))
							? tagEnd[i - 1] + 1
							: m;
						int startOffset = 0;
						if (begin != m) {
							startOffset = g.getFont().stringWidth(new String(text, m, begin - m));
						}
						{int bnm=x + (viewWidth-font.charsWidth(text,m,count))/2;
						// The line is centred: x + (viewWidth - lineWidth) / 2, so viewWidth 240
						// and a 100-pixel line at x 0 start at 70. A draw call is skipped when its
						// position falls outside the fixed bounds tested here.
						if ((bnm+ startOffset) >= 0  && lineY >= 0
							&& (bnm+ startOffset) < 342  && lineY < 262) {
								g.drawChars(text, begin, tagStart[i] - begin, bnm+ startOffset, lineY, 20);
								this.drawnText += new String(text, begin, tagStart[i] - begin);
								}
						}
						int savedColor = g.getColor();
						int tagChunkStart = 0;
						int preEnd = 0;
						if (begin != m) {
							tagChunkStart += g.getFont().stringWidth(new String(text, m, tagStart[i] - m));
						}
						else {
							tagChunkStart += g.getFont().stringWidth(new String(text, begin, tagStart[i] - begin));
						}
						g.setColor(tagColor[i]);
						// The coloured piece is cut at the line end when the span continues onto
						// the next line.
						preEnd = (tagEnd[i] < n) ? tagEnd[i] + 1 : n;
						{int bnm=x + (viewWidth-font.charsWidth(text,m,count))/2;
						if ((bnm+ tagChunkStart) >= 0 && lineY >= 0
							&& (bnm+ tagChunkStart) < 342 && lineY < 262) {
								g.drawChars(text, tagStart[i], preEnd - tagStart[i], bnm+ tagChunkStart, lineY, 20);
								this.drawnText += new String(text, tagStart[i], preEnd - tagStart[i]);
								}
						}
						
						if (autoColor) {
							g.setColor(currentColor);
						}
						else {
							g.setColor(savedColor);
						}
						// The trailing plain text is drawn here only when this is the last span on
						// the line; otherwise the next span's leading piece covers it.
						if ((tagEnd[i] < n) && (((i + 1 < tagCount) && tagStart[i + 1] > n) || (i + 1 >= tagCount))) {
						tagChunkStart+=g.getFont().stringWidth(new String(text, tagStart[i], preEnd - tagStart[i]));
						int idendlen = n;
						{int bnm=x + (viewWidth-font.charsWidth(text,m,count))/2;
						if ((bnm+ tagChunkStart) >= 0 && lineY >= 0
							&& (bnm+ tagChunkStart) < 342 && lineY < 262) {
								g.drawChars(text, tagEnd[i] + 1, idendlen - (tagEnd[i] + 1), bnm+ tagChunkStart, lineY, 20);
								this.drawnText += new String(text, tagEnd[i] + 1, idendlen - (tagEnd[i] + 1));
								}
						}
						}
						hasColor = true;
						} 
					else if ((tagStart[i] < m) && (tagEnd[i] >= m)) {
						// A span that began on an earlier line and still covers this one draws
						// from the line start.
						int systemColor = g.getColor();
						int startPos = m;
						int endPos = tagEnd[i] + 1;
						endPos = (tagEnd[i] < n) ? endPos : n;
						g.setColor(tagColor[i]);
						{int bnm=x + (viewWidth-font.charsWidth(text,m,count))/2;
						if ((bnm) >= 0 && lineY >= 0
							&& (bnm) < 342 && lineY < 262) {
							g.drawChars(text, startPos, endPos - startPos, bnm, lineY, 20);
							this.drawnText += new String(text, startPos, endPos - startPos);
							}
						}
						if (autoColor) {
							g.setColor(currentColor);
						}
						else {
							g.setColor(systemColor);
						}
						if (tagEnd[i] < n) {
							if (((i + 1 < tagCount) && tagStart[i + 1] > n) || (i + 1 >= tagCount)) {
								int startClip = g.getFont().stringWidth(new String(text, startPos, endPos - startPos));

								int endClip = n;
								{int bnm=x + (viewWidth-font.charsWidth(text,m,count))/2;
								if ((bnm+ startClip) >= 0 && lineY >= 0
									&& (bnm+ startClip) < 342 && lineY < 262) {
										g.drawChars(text, tagEnd[i] + 1, endClip - tagEnd[i] - 1, bnm+ startClip, lineY, 20);
										this.drawnText += new String(text, tagEnd[i] + 1, endClip - tagEnd[i] - 1);
										}
								}
							}
						}
						hasColor = true;
					}
					else if (tagEnd[i] > n) {
						// Once a span lies entirely after this line, all later spans do too, so
						// the scan stops.
						break;
					}
				}
				// With no span on the line, the whole line is drawn in one colour.
				if (!hasColor) {
					if (autoColor) {
						g.setColor(currentColor);
					}
					if (count != 0) {
						int bnm=x + (viewWidth-font.charsWidth(text,m,count))/2;
						if (bnm >= 0 && lineY >= 0
							&& bnm < 342 && lineY < 262) {
							g.drawChars(text, m, count, bnm, lineY, 20);
							this.drawnText += new String(text, m, count);
							}
						}
				}
					hasColor = false;
				lineY += lineHeight;
			}
			while (startIndex++ < endIndex);
			break;
			}
			case 16:
				g.setClip(x, y, viewWidth, viewHeight);
				// Moves the text 2 pixels left per draw; once it has moved its full width past the
				// left edge it restarts at viewWidth, entering from the right. Spans and lineNo
				// are not used for the text here.
				scrollX = (-scrollX > textWidth) ? viewWidth : (scrollX - 2);
				g.drawChars(text, 0, text.length, x + scrollX, y, 20);
				break;
			case 8:{
				int lastIndex = segmentCount;
				int yEnd = y + viewHeight;
				// Advances the roll by one pixel per draw, and restarts at lineHeight once it
				// leaves 0..totalHeight + viewHeight.
				scrollY = (scrollY >= 0 && scrollY <= totalHeight + viewHeight) 
					? ++scrollY 
					: lineHeight;
				// The first line starts at the bottom edge and rises as scrollY grows; for example
				// y 0, viewHeight 100 and scrollY 30 put it at 70.
				int rollY = yEnd - scrollY;
				g.setClip(x, y, viewWidth, viewHeight);
				// The roll draws every line of the text, not just page lineNo.
				startIndex = wrapStart[0];
				do {
					int n = lineStart[startIndex - 1];
					int idendlen = lineEnd[startIndex - 1];
					int count = idendlen - n;
					for (int i = 0; i < tagCount; i++) {
						if (tagStart[i] >= n && tagStart[i] <= idendlen) {
							int begin = (i - 1 >= 0)
								&& (((tagStart[i - 1] >= n && tagStart[i - 1] <= idendlen) || ((tagEnd[i - 1] >= n && tagEnd[i - 1] < idendlen))))
								? tagEnd[i - 1] + 1
								: n;
							int startOffset = 0;
							if (begin != n) {
								startOffset = g.getFont().stringWidth(new String(text, n, begin - n));
							}
							// A line is drawn only while its top lies between y - lineHeight and
							// the bottom edge.
							if (rollY > (y - lineHeight) && rollY < yEnd) {
								g.drawChars(text, begin, tagStart[i] - begin, x + startOffset, rollY, 20);
							}
							int savedColor = g.getColor();
							int tagChunkStart = 0;
							int preEnd = 0;
							if (begin != n) {
								tagChunkStart += g.getFont().stringWidth(new String(text, n, tagStart[i] - n));
							}
							else {
								tagChunkStart += g.getFont().stringWidth(new String(text, begin, tagStart[i] - begin));
							}
							g.setColor(tagColor[i]);
							preEnd = (tagEnd[i] < idendlen) ? tagEnd[i] + 1 : idendlen;
							if (rollY > (y - lineHeight) && rollY < yEnd) {
								g.drawChars(text, tagStart[i], preEnd - tagStart[i], x + tagChunkStart, rollY, 20);
							}
							if (autoColor) {
								g.setColor(currentColor);
							}
							else {
								g.setColor(savedColor);
							}
							if ((tagEnd[i] < idendlen) && (((i + 1 < tagCount) && tagStart[i + 1] > idendlen) || (i + 1 >= tagCount))) {
							tagChunkStart+=g.getFont().stringWidth(new String(text, tagStart[i], preEnd - tagStart[i]));
							if (rollY > (y - lineHeight) && rollY < yEnd) {
								g.drawChars(text, tagEnd[i] + 1, idendlen - (tagEnd[i] + 1), x + tagChunkStart, rollY, 20);
							}
							}
							hasColor = true;
						} 
						else if ((tagStart[i] < n) && (tagEnd[i] >= n)) {
							int systemColor = g.getColor();
							int startPos = n;
							int endPos = tagEnd[i] + 1;
							endPos = (tagEnd[i] < idendlen) ? endPos : idendlen;
							g.setColor(tagColor[i]);
							if (rollY > (y - lineHeight) && rollY < yEnd) {
								g.drawChars(text, startPos, endPos - startPos, x, rollY, 20);
							}
							if (autoColor) {
								g.setColor(currentColor);
							}
							else {
								g.setColor(systemColor);
							}
							if (tagEnd[i] < idendlen) {
								if (((i + 1 < tagCount) && tagStart[i + 1] > idendlen) || (i + 1 >= tagCount)) {
									int startClip = g.getFont().stringWidth(new String(text, startPos, endPos - startPos));

									int endClip = idendlen;
									if (rollY > (y - lineHeight) && rollY < yEnd) {
										g.drawChars(text, tagEnd[i] + 1, endClip - tagEnd[i] - 1, x + startClip, rollY, 20);
									}
								}
							}
							hasColor = true;
						}
						else if (tagEnd[i] > idendlen) {
							break;
						}
					}
					if (!hasColor) {
						if (autoColor) {
							g.setColor(currentColor);
						}
						if (count != 0 && rollY > (y - lineHeight) && rollY < yEnd) {
							g.drawChars(text, n, count, x, rollY, 20);
						}
					}
					rollY += lineHeight;
					hasColor = false;
				}
				while (startIndex++ < lastIndex);
				break;}
			// Same span handling as the centred mode, but every line starts at x.
			default:
				{
				do{
					int m = lineStart[startIndex - 1];
					int n = lineEnd[startIndex - 1];
					for (int i = 0; i < tagCount; i++) {
						if (tagStart[i] >= m && tagStart[i] <= n) {
							int begin = (i - 1 >= 0) && (((tagStart[i - 1] >= m && tagStart[i - 1] <= n) || ((tagEnd[i - 1] >= m && tagEnd[i - 1] < n))))
								? tagEnd[i - 1] + 1
								: m;
							int startOffset = 0;
							if (begin != m) {
								startOffset = g.getFont().stringWidth(new String(text, m, begin - m));
							}
							if ((x + startOffset) >= 0 && lineY >= 0
								&& (x + startOffset) < 342  && lineY < 262) {
									g.drawChars(text, begin, tagStart[i] - begin, x + startOffset, lineY, 20);
									}
							int savedColor = g.getColor();
							int tagChunkStart = 0;
							int preEnd = 0;
							if (begin != m) {
								tagChunkStart += g.getFont().stringWidth(new String(text, m, tagStart[i] - m));
							}
							else {
								tagChunkStart += g.getFont().stringWidth(new String(text, begin, tagStart[i] - begin));
							}
							g.setColor(tagColor[i]);
							preEnd = (tagEnd[i] < n) ? tagEnd[i] + 1 : n;
							if ((x + tagChunkStart) >= 0 && lineY >= 0
								&& (x + tagChunkStart) < 342 && lineY < 262) {
									g.drawChars(text, tagStart[i], preEnd - tagStart[i], x + tagChunkStart, lineY, 20);
									}
							if (autoColor) {
								g.setColor(currentColor);
							}
							else {
								g.setColor(savedColor);
							}
							if ((tagEnd[i] < n) && (((i + 1 < tagCount) && tagStart[i + 1] > n) || (i + 1 >= tagCount))) {
							tagChunkStart+=g.getFont().stringWidth(new String(text, tagStart[i], preEnd - tagStart[i]));
							int idendlen = n;
							if ((x + tagChunkStart) >= 0 && lineY >= 0
								&& (x + tagChunkStart) < 342 && lineY < 262) {
								g.drawChars(text, tagEnd[i] + 1, idendlen - (tagEnd[i] + 1), x + tagChunkStart, lineY, 20);
								}
							}
							hasColor = true;
						} 
						else if ((tagStart[i] < m) && (tagEnd[i] >= m)) {
							int systemColor = g.getColor();
							int startPos = m;
							int endPos = tagEnd[i] + 1;
							endPos = (tagEnd[i] < n) ? endPos : n;
							g.setColor(tagColor[i]);
							if (x >= 0 && lineY >= 0
								&& x < 342  && lineY < 262) {
									g.drawChars(text, startPos, endPos - startPos, x, lineY, 20);
									}
							if (autoColor) {
								g.setColor(currentColor);
							}
							else {
								g.setColor(systemColor);
							}
							if (tagEnd[i] < n) {
								if (((i + 1 < tagCount) && tagStart[i + 1] > n) || (i + 1 >= tagCount)) {
									int startClip = g.getFont().stringWidth(new String(text, startPos, endPos - startPos));
									int endClip = n;
									if ((x + startClip) >= 0 && lineY >= 0
										&& (x + startClip) < 342 && lineY < 262) {
											g.drawChars(text, tagEnd[i] + 1, endClip - tagEnd[i] - 1, x + startClip, lineY, 20);
											}
								}
							}
							hasColor = true;
						}
						else if (tagEnd[i] > n) {
							break;
						}
					}
					if (!hasColor) {
						int count = n - m;
						if (autoColor) {
							g.setColor(currentColor);
						}
						if (count != 0 && x >= 0 && lineY >= 0
							&& x < 342 && lineY < 262) {
								g.drawChars(text, m, count, x, lineY, 20);
								}
					}
					lineY += lineHeight;
					hasColor = false;
				}
				while (startIndex++ < endIndex);
				}
			}
		}		
	/**
	 * Builds lineStart/lineEnd, wrapStart and breakIndex for the current text and view size. It
	 * must run after the text changes and before drawing; mode 16 also needs it for textWidth.
	 */
	public final void layout(Font font, int mode, int width, int height){
		if (nullCheck && this.text == null){
			throw new NullPointerException();
		}
		this.viewWidth=width;
		this.viewHeight=height;
		char[] text = this.text;
		this.mode = mode;
		// Scratch arrays cap a layout at 400 lines and 120 pages; more throws
		// ArrayIndexOutOfBoundsException.
		int[] tempLineStart = new int[400];
		int[] tempLineEnd = new int[400];
		int[] tempWrapStart = new int[120];
		int[] tempBreakIndex = new int[400];
		int lineIndex = 0 , wrapIndex = 0;
		int layoutLen = 0;
		int breakCount = 0;
		int cw = 0;
		// Starting at viewHeight makes the first line open a page. Each line then adds lineHeight,
		// and a page restarts at lineHeight - 3; with lineHeight 20 and viewHeight 60 this gives
		// 17, 37, 57, so the fourth line opens page two.
		int canDrawNum = viewHeight;
		int len = textLength;
		//当前行以转义符结束
		boolean escaped = false;
		//下一页从新的段落开始
		boolean newPage = true;
		//当前行还没有放入字符
		boolean lineFresh = true;
		if (breakMode == 0) {
			//按字符折行
			while (layoutLen < len) {
				// lineIndex is incremented here, so stored page starts are 1-based line numbers.
				tempLineStart[lineIndex++] = layoutLen;
				if (lineIndex == 1) {
					lineFresh = true;
				}
				int lineWidth = font.charWidth(text[layoutLen]);
				//行首的标点并入上一行
				if (lineIndex == 1 || ",./?;':!\uff0c\u3002/\uff1f\uff1b\uff1a\uff01\u201d\u3001".indexOf(text[layoutLen]) < 0) {
					// A trailing two-character escape at the very end of the text does not open a
					// page of its own.
					if (canDrawNum >= viewHeight){
						tempWrapStart[wrapIndex++] = lineIndex;
						lineFresh = true;
						if (layoutLen == len - 2 && text[layoutLen] == '\\') {
							lineFresh = false;
							wrapIndex--;
						}
						canDrawNum = lineHeight - 3;
					}
					// The width always includes the next unconsumed character, so a line takes
					// characters while that sum stays below viewWidth; with 10-pixel characters
					// and viewWidth 35, lines hold 3 characters.
					while (lineWidth < viewWidth && layoutLen < len) {
						// A backslash followed by n ends the line; followed by p it ends the page.
						if (text[layoutLen++] == '\\') {
							char tmp = text[layoutLen];
							if (tmp == escapeChars[0]) {
								layoutLen++;
								escaped = true;
								break;
							}
							if (tmp == escapeChars[1]) {
								tempBreakIndex[breakCount++] = wrapIndex;
								// A page-break escape at the start of a line, other than at the
								// start of the text, is skipped by moving the line start past it.
								if (lineFresh && layoutLen != 1) {
									//行首的分页符直接跳过
									tempLineStart[lineIndex - 1] += 2;
									layoutLen++;
									lineFresh = false;
									continue;
								}
								layoutLen++;
								escaped = true;
								// Forcing canDrawNum to viewHeight makes the next line open a new
								// page.
								canDrawNum = viewHeight;
								tempBreakIndex[breakCount - 1] = wrapIndex + 1;
								break;
							}
						}
						lineFresh = false;
						lineWidth += font.charWidth(text[layoutLen < len ? layoutLen : len - 1]);
					}
					// A line that ended on an escape excludes its two escape characters.
					tempLineEnd[lineIndex - 1] = escaped ? layoutLen - 2 : layoutLen;
					canDrawNum += lineHeight;
				}
				else {
					// A punctuation mark that would start a line is appended to the previous line
					// instead, and the line just opened is dropped.
					layoutLen++;
					if (lineIndex > 1) {
						lineIndex--;
						tempLineEnd[lineIndex - 1] = layoutLen;
					}
				}
				escaped = false;
			}
		}
		else {
			//分段行起始
			int lineStart = 0;
			// These locals shadow the lineStart and lineEnd fields only inside this branch; the
			// assignments after it refer to the fields.
			int lineEnd = 0;
			//统计一个词里面的总点
			int checkMovePoint = 0;
			// cw is the width already committed to the line and checkMovePoint the width of the
			// word being read; each space or the text end commits the word, or ends the line if
			// the word would push cw past viewWidth.
			while (layoutLen < len) {
				tempLineStart[lineIndex++] = lineStart;
				if (canDrawNum >= viewHeight) {
					tempWrapStart[wrapIndex++] = lineIndex;
					canDrawNum = lineHeight - 3;
					if (newPage) {
						tempBreakIndex[breakCount++] = wrapIndex;
						newPage = false;
					}
				}
				while (layoutLen < len) {
					char current = text[layoutLen++];
					if (current == '\\') {
						char tmp = text[layoutLen];
						if (tmp == escapeChars[0]) {
							layoutLen++;
							escaped = true;
							lineStart = layoutLen;
							lineEnd = layoutLen - 2;
							cw = checkMovePoint;
							checkMovePoint = 0;
							break;
						}
						if (tmp == escapeChars[1]) {
							layoutLen++;
							canDrawNum = viewHeight;
							escaped = true;
							newPage = true;
							lineStart = layoutLen;
							lineEnd = layoutLen - 2;
							cw = checkMovePoint;
							checkMovePoint = 0;
							break;
						}
					}
					else if ((current == ' ') || layoutLen >= len) {
						// When the word does not fit, the space is pushed back so the next line
						// re-reads it, with cw already holding the carried word's width.
						int incLen = cw + checkMovePoint;
						if (incLen > viewWidth) {
							cw = checkMovePoint;
							checkMovePoint = 0;
							layoutLen--;
							break;
						}
						// The next line starts after this space, and this line ends before it.
						cw = incLen;
						checkMovePoint = 0;
						lineStart = layoutLen;
						lineEnd = layoutLen - 1;
					}
					checkMovePoint += font.charWidth(text[layoutLen < len ? layoutLen : len - 1]);
				}
				// The last line keeps all remaining characters up to the end of the text.
				if (layoutLen >= len && !escaped) {
					lineEnd = len;
				}
				escaped = false;
				tempLineEnd[lineIndex - 1] = lineEnd;
				canDrawNum += (lineHeight);
			}
		}
		lineStart = new int[lineIndex];
		System.arraycopy(tempLineStart, 0, lineStart, 0, lineIndex);
		lineEnd = new int[lineIndex];
		System.arraycopy(tempLineEnd, 0, lineEnd, 0, lineIndex);
		wrapStart = new int[wrapIndex];
		System.arraycopy(tempWrapStart, 0, wrapStart, 0, wrapIndex);
		breakIndex = new int[breakCount];
		System.arraycopy(tempBreakIndex, 0, breakIndex, 0, breakCount);
		// segmentCount counts lines and lineCount counts pages; getLineCount therefore returns the
		// highest valid lineNo for drawing.
		segmentCount = lineIndex;
		lineCount = wrapIndex;
		// For example lineHeight 20 and 5 lines give 110.
		totalHeight = (lineHeight)* (segmentCount) + 10;
		if (mode == 16) {
			textWidth = font.charsWidth(text, 0, text.length);
			scrollX = viewWidth >> 1;
		}
		}
	/**
	 * Passes no time string, so it suits only tags other than 3, 7, 8 and 9, which need one.
	 */
	public final void load(String string, int tag) {
		loadFromResource(string, tag, null);
		}
	/**
	 * Reads a file of two-byte characters, keeps the text between the first and second tag whose
	 * name after its '/' equals the wanted name, and turns the other tags in that section into
	 * colour spans. Markup and line breaks are not kept as text.
	 */
	public final void loadFromResource(String resourceName, int tag, String time) {
		activeTagCount = 0;
		try {
			DataInputStream is;
			// A name preloaded earlier is read from its cached bytes; otherwise it is opened from
			// the classpath.
			int rIndex=resourceIndex.indexOf(resourceName);
			if(rIndex != -1){
            is = new DataInputStream(new ByteArrayInputStream((byte[])resourceData.get(rIndex)));
            } else {
                is = new DataInputStream(("a").getClass().getResourceAsStream(resourceName));
            }
			int chars = tagNames[tag].length;
			char[] lineStrChars;
			// For tags 3, 7, 8 and 9 the time string is appended to the tag letter to form the
			// name matched.
			if ((tag == 3) || (tag == 8) || (tag == 9) || (tag == 7)) {
				int tagLength = chars;
					chars += time.length();
					lineStrChars = new char[chars];
				System.arraycopy(tagNames[tag], 0, lineStrChars, 0, tagLength);
				char[] theChars = time.toCharArray();
				System.arraycopy(theChars, 0, lineStrChars, tagLength, theChars.length);
			}
			else {
				lineStrChars = new char[chars];
				System.arraycopy(tagNames[tag], 0, lineStrChars, 0, chars);
			}
			// Each tag may hold up to 800 characters and the kept text up to 2048; longer input
			// throws, and the catch below ends the read.
			int arraysize = 800;
			char[] lineChars = new char[arraysize];
			int charSize = 2048;
			char[] charSet = new char[charSize];
			//文件的第一个字符不使用
			readChar(is);
			tagIndex = 0;
			tagCount = 0;
			boolean found = false;
			int offset = 0;
			int slash = 0;
			try {
				do {
					char c = readChar(is);
					boolean plain = true;
					// Line breaks are skipped everywhere, both in tags and in text.
					if ((c == '\n') || (c == '\r')){
						continue;
					}
					if (c == '<') {
						plain = false;
						int arrIndex = 0;
						lineChars[arrIndex++] = c;
						do {
							if (((c = readChar(is)) != '\n') && (c != '\r')){
								lineChars[arrIndex++] = c;
								// slash keeps the index just after the latest '/' seen, and
								// matching compares the characters from there to before '>'.
								if (lineChars[arrIndex-1] == '/'){
									slash = arrIndex;
								}
							}
						} 
						while (lineChars[arrIndex - 1] != '>');
						// A tag matches when the count of characters between slash and '>' equals
						// the wanted name's length and each of them is equal.
						boolean match = (chars == ((arrIndex) - slash - 1));
						if (match) {
							int j = arrIndex - 2;
							int k = chars - 1;
							while (j >= slash) {
								if (lineChars[j] != lineStrChars[k]) {
									match = false;
									break;
								}
								--j;
								--k;
							}
							// The first match starts collecting; the second ends the read.
							if (match) {
								if (found) {
									break;
								}
								found = true;
							}
						}
						if (!match && found) {
							String lineStr = new String(lineChars, 0, arrIndex);
							// Inside the section, a tag with double quotes opens a span at the
							// current offset, its colour parsed as hex between the first and last
							// quote, for example FF8800 as 0xFF8800; a tag without quotes closes
							// the span at the previous character.
							int quoteIndex = lineStr.indexOf('\"');
							if (quoteIndex >= 0) {
								tagStart[tagIndex] = offset;
								String codeStr = new String(lineChars, quoteIndex + 1, new String(lineChars, 0,arrIndex).lastIndexOf('\"')- quoteIndex - 1);
								tagColor[tagIndex] = Integer.parseInt(codeStr, 16);
								tagColors[tagIndex] = toRgbArray(tagColor[tagIndex]);
								++activeTagCount;
							} 
							else {
								tagEnd[tagIndex++] = offset - 1;
							}
						}
					}
					// Only characters outside tags and after the first matching tag are kept.
					if (found && plain) {
						charSet[offset++] = c;
					}
				}
				while (true);
			} 
			catch (Exception e) {
				// End of file, a bad colour code or a full buffer all end the read here, keeping
				// whatever was collected.
				e.printStackTrace();
			}
			// tagIndex is the number of spans closed; tagStart may hold one more entry for a span
			// still open at the end.
			tagCount = tagIndex;
			tagIndex = 0;
			is.close();
			this.text = null;
			textLength = offset;
			text = new char[textLength];
			System.arraycopy(charSet, 0, text, 0, textLength);
			System.gc();
		} 
		catch (IOException e) {
			// I/O failures while opening or closing the stream surface as
			// IllegalArgumentException.
			throw new IllegalArgumentException();
		}
		}
	/**
	 * Reads one character as two bytes, low byte first; for example bytes 0x41 then 0x00 give 'A'.
	 */
	private static char readChar(DataInputStream is) throws IOException {
		int lowByte = is.read();
		int highByte = is.read();
		// read returns -1 at the end and 0..255 otherwise, so the OR is negative only when either
		// byte is missing.
		int r = lowByte | highByte;
		if ( (r) < 0){
			throw new EOFException();
		}
		int f = (highByte << 8) + lowByte;
		return (char) (f);
		}
	/**
	 * For example lineHeight 20 and 5 lines give 97.
	 */
	public final int getHeight() {
		return ((lineHeight) * (this.segmentCount)) - 3;
		}
	public final int getSegmentCount() {//获取段落数
		return segmentCount;
		}
	/**
	 * targetColor is the colour each span and currentColor start from; the draws then move them
	 * toward tagColors and endColor. Calling it restarts the tick count.
	 */
	public final void startFade(int targetColor, int totalTime, int fadeInTime) {
		this.startColor = toRgbArray(targetColor);
		this.fadeTotal = totalTime;
		this.fadeInTime = fadeInTime;
		this.fadeTick = 0;
		fading = true;
		}
	//设置自动染色
	public final void setAutoColor(boolean flag) {
		// When off, text outside spans keeps the colour the Graphics had before each span.
		this.autoColor = flag;
		}
	}
