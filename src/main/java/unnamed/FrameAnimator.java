/*
 * Plays a sprite animation: a sequence index and a frame index pick what Sprite draws, and a
 * per-frame countdown timer, read from the sprite's frame data, decides when advance moves on to
 * the next frame. Callers pick a sequence with setSequence or play, call advance once per tick,
 * and then draw. The mode byte set with the sequence decides how it plays: mode 0 loops, modes 1
 * and 2 stop on the last frame, and other modes never advance. In mode 2 the finished last frame
 * is drawn only once more, tracked by the dirty flag. Static helpers split delimited strings into
 * string, int and int-row arrays, read little-endian shorts, and binary-search short arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * 类说明：此类用来控制动画的播放与绘制，另含若干数组与字符串解析的工具方法
 */
public class FrameAnimator {
    public int sequence; // 当前动画集合(动作)
    public int frame; // 当前帧
    public Sprite sprites;
    /**
     * Counts down once per advance call and is reloaded from field 5 of the current frame whenever
     * the frame changes.
     */
    private short timer; // 动画每帧所占用的画面帧数
    private byte mode; // 动画播放的模式
    /**
     * Set whenever a new sequence or frame is chosen; in mode 2 it lets the finished last frame be
     * drawn one more time, and then drawFrame clears it.
     */
    private boolean dirty;

    public final int getLastFrameIndex(int sequence) {
	return sprites.getSubCount(sequence) - 1;
    }

    public FrameAnimator(Sprite sprite) {
	dirty = true;
	sprites = sprite;
    }

    public final byte getMode() {
	return mode;
    }

    public final void setMode(byte mode) {
	this.mode = mode;
    }

    /*
     * 函数作用：获取当前帧所占用的画面帧数
     */
    private short computeTimer() {
	return sprites.getFrameValue(sequence, frame, (byte) 5);
    }

    public final short getFramePoint(int pointIndex, byte dataOffset) {
	return sprites.getPointValue(this.sequence, this.frame, pointIndex, dataOffset);
    }

    public final short getFramePointCount() {
	return sprites.getPointCount(this.sequence, this.frame);
    }

    /**
     * A call with the current sequence changes nothing, not even the mode, so it can be repeated
     * every tick without restarting the animation.
     */
    public final void setSequence(int sequence, byte mode) {
	// 判断当前动画集合与要设置的是否相同
	if (sequence != this.sequence) {
	    this.sequence = sequence;
	    frame = 0;
	    timer = computeTimer();
	    this.mode = mode;
	    dirty = true;
	}

    }

    public final int getFrameWidth(int sequence) {
	return sprites.getFrameValue(sequence, 0, (byte) 3);
    }

    public final int getFrameHeight(int sequence) {
	return sprites.getFrameValue(sequence, 0, (byte) 4);
    }

    /*
     * 函数作用：直接设置当前动画集合、帧与播放模式
     */
    public final void play(int sequence, int frame, byte mode) {
	// Unlike setSequence, this always resets the timer and the dirty flag, even for the same
	// sequence and frame; the frame is not range-checked here.
	this.sequence = sequence;
	this.frame = frame;
	timer = computeTimer();
	this.mode = mode;
	dirty = true;
    }

    /*
     * 函数作用：处理动画帧数变换的具体细节
     */
    public final void advance() {
	short frameCount;
	// A frame count of -1 or 0 leaves the animation untouched, so there is no step and no modulo
	// by zero.
	if ((frameCount = this.sprites.getSubCount(this.sequence)) != -1 && frameCount != 0) {
	    // Modes other than 0, 1 and 2 change neither the frame nor the timer, so the shown frame
	    // stays frozen.
	    switch (this.mode) {
	    case 0: // 正常播放并自动循环当前动作所有帧
		if (--this.timer <= 0) {
		    // Wraps with modulo: with 4 frames, frame 3 steps to (3+1)%4 = 0.
		    this.frame = ++this.frame % frameCount; // 循环帧
		    this.timer = computeTimer(); // 重新设置帧所占用的画面帧数
		}
		break;
	    case 1: // 动作只播放一次，且一直显示最后一帧
	    case 2: // 动作只播放一次，但最后一帧只显示一次
		// The timer keeps falling even on the last frame, so isAtSequenceEnd turns true once that
		// frame's time runs out while the frame stays put.
		this.timer--;
		if (!isOnLastFrame() && this.timer <= 0) {
		    // 循环帧
		    this.frame = ++this.frame % frameCount;
		    // 重新设置帧所占用的画面帧数
		    this.timer = computeTimer();
		}
		break;
	    }
	}
    }

    /*
     * 函数作用：判断当前帧是否完整播放结束了
     */
    public final boolean isAtSequenceEnd() {
	// True only when the last frame is showing and its timer has reached zero; the mode 2 drawing
	// depends on this.
	if (this.frame == this.sprites.getSubCount(this.sequence) - 1 && this.timer <= 0) {
	    return true;
	}
	return false;
    }

    /*
     * 函数作用：判断当前帧是否是最后一帧
     */
    public final boolean isOnLastFrame() {
	if (this.frame == this.sprites.getSubCount(this.sequence) - 1) {
	    return true;
	}
	return false;
    }

    public final void draw(Graphics graphics, int x, int y) {
	drawFrame(graphics, x, y, sequence, frame);
    }

    /**
     * Draws the given sequence and frame, but the mode test and isAtSequenceEnd look at the
     * current sequence and frame. Modes outside 0 to 3 draw nothing, and zeros are passed for the
     * four scale arguments.
     */
    public final void drawFrame(Graphics graphics, int x, int y, int sequence, int frame) {
	switch (this.mode) {
	default:
	    break;
	case 0: // 正常播放并自动循环当前动作所有帧
	case 1: // 动作只播放一次，且一直显示最后一帧
	case 3:
	    this.sprites.draw(graphics, x, y, sequence, frame, 0, 0, 0, 0);
	    break;
	case 2: // 动作只播放一次，但最后一帧只显示一次
	    // After the last frame has run out, it is drawn once more while dirty is set, then skipped
	    // until setSequence or play sets dirty again.
	    if (!isAtSequenceEnd()) {
		// 绘制该帧
		this.sprites.draw(graphics, x, y, sequence, frame, 0, 0, 0, 0);
	    } else if (this.dirty) {
		this.sprites.draw(graphics, x, y, sequence, frame, 0, 0, 0, 0);
		this.dirty = false;
	    }
	    break;
	}

    }

    /**
     * Follows the same mode rules as drawFrame and passes the scale and reference size through to
     * Sprite.draw.
     */
    public final void drawFrameScaled(Graphics a_graphics, int posX, int posY, int sequence, int frame, int scaleX, int scaleY, int refWidth, int refHeight) {
	switch (this.mode) {
	default:
	    break;
	case 0: // 正常播放并自动循环当前动作所有帧
	case 1: // 动作只播放一次，且一直显示最后一帧
	case 3:
	    this.sprites.draw(a_graphics, posX, posY, sequence, frame, scaleX, scaleY, refWidth, refHeight);
	    break;
	case 2: // 动作只播放一次，但最后一帧只显示一次
	    if (!isAtSequenceEnd()) {
		// 绘制该帧
		this.sprites.draw(a_graphics, posX, posY, sequence, frame, scaleX, scaleY, refWidth, refHeight);
	    } else if (this.dirty) {
		this.sprites.draw(a_graphics, posX, posY, sequence, frame, scaleX, scaleY, refWidth, refHeight);
		this.dirty = false;
	    }
	    break;
	}

    }

    /**
     * Leaves sprites null and dirty false, so sprites must be assigned before any other instance
     * method is called.
     */
    public FrameAnimator() {
    }

    /*
     * 函数作用：把数组中的元素全部转化成short类型
     */
    public static short[] toShortArray(int[] a_data) {
	short[] values = new short[a_data.length];
	for (int i = 0; i < values.length; ++i) {
	    values[i] = (short) a_data[i];
	}
	return values;
    }

    /*
     * 函数作用：截取2个连续的byte数据，并合并成一个short类型的数据
     */
    public static int readShortLE(byte[] a_data, int offset) {
	// The low byte is masked to 0..255, but the high byte is shifted with its sign. So bytes 0x34,
	// 0x12 give 0x1234 = 4660, and a high byte of 0xFF gives a negative result.
	return a_data[offset] & 0xFF | a_data[offset + 1] << 8;
    }

    /*
     * 函数作用：把a_data字符串用a_splitter分割，然后转换成字符串数组
     */
    public static String[] splitLimited(String a_data, String a_splitter, int a_limit) {
	String[] values;
	// A null splitter or a zero limit returns the whole trimmed string as the only element.
	if (a_splitter == null || a_limit == 0) {
	    (values = new String[1])[0] = a_data.trim();
	    return values;
	}
	final ObjectList objectList = new ObjectList();
	int index = 0;
	int temp;
	// Each piece found uses up one unit of the limit, and a negative limit such as -1 never
	// reaches zero, so every separator is used. Example: "a, b ,c" with "," and limit 1 gives "a"
	// and "b ,c".
	while ((temp = a_data.indexOf(a_splitter, index)) != -1) {
	    objectList.add(a_data.substring(index, temp).trim());
	    index = temp + 1;
	    --a_limit;
	    if (a_limit == 0) {
		break;
	    }
	}
	// The text after the last separator used is always added, so the result has at least one
	// element, which may be empty.
	objectList.add(a_data.substring(index, a_data.length()).trim());
	values = new String[objectList.size()];
	for (int i = 0; i < values.length; ++i) {
	    values[i] = (String) objectList.get(i);
	}
	return values;
    }

    /*
     * 函数作用：使用的二分法来查找测试值wanted在数组sortedValues中的所在位置
     */
    public static int binarySearch(short[] sortedValues, int wanted) {
	int lowIndex = 0;
	int highIndex = sortedValues.length - 1;
	while (lowIndex <= highIndex) {
	    // Returns as soon as an equal value is found, so with duplicates any matching index may
	    // come back.
	    final int midIndex = lowIndex + highIndex >> 1;
	    final short value = sortedValues[midIndex];
	    if (wanted < value) {
		highIndex = midIndex - 1;
	    } else {
		if (wanted <= value) {
		    return midIndex;
		}
		lowIndex = midIndex + 1;
	    }
	}
	// -32768 marks a miss and cannot be confused with a valid index.
	return -32768;
    }

    /*
     * 函数作用：时把字符串a_data按照分割符a_splitter分割，分割后的字符串数组转换成整型数据
     */
    public static int[] splitToInts(String a_data, String a_splitter) {
	final String[] splitData = splitLimited(a_data, a_splitter, -1);
	final int[] values = new int[splitData.length];
	for (int i = 0; i < values.length; ++i) {
	    // Items with a 0x prefix are parsed as hex into a long and then cast, so 0xFF gives 255
	    // and 0xFFFFFFFF gives -1. Other items go through Integer.parseInt, which throws
	    // NumberFormatException for non-numeric text.
	    if (splitData[i].startsWith("0x")) {
		final long preValue = Long.parseLong(splitData[i].substring(2).toUpperCase(), 16);
		values[i] = (int) preValue;
	    } else {
		values[i] = Integer.parseInt(splitData[i]);
	    }
	}
	return values;
    }

    /*
     * 函数作用：把字符串a_data按分割符a_splitter1分割成多个字符串，
     * 再把每个字符串按照分割符a_splitter0分割成整型数组，组成二维数组
     */
    public static int[][] splitToIntRows(String a_data, String a_splitter0, String a_splitter1) {
	// Example: "1,2;3" with splitter0 "," and splitter1 ";" gives {{1,2},{3}}; rows may differ in
	// length.
	final String[] splitData = splitLimited(a_data, a_splitter1, -1);
	final int[][] splittedData = new int[splitData.length][];
	for (int i = 0; i < splittedData.length; ++i) {
	    splittedData[i] = splitToInts(splitData[i], a_splitter0);
	}
	return splittedData;
    }
}
