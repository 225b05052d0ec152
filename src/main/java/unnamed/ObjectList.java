/*
 * Keeps objects in a growable array where count marks the used prefix. add appends, insertFirst
 * shifts everything right to put an item at index 0, and removeAt, removeUnordered and remove take
 * items out. get, set and swap index the backing array directly, without checking against count.
 */
package unnamed;

/*
 * 类说明：相当于java.util.Vector
 */
public final class ObjectList {

    /**
     * Starts with 20 slots unless a size is given, and grows by 5 slots each time it is full.
     */
    private Object[] elements;
    private int count;
    public int cursor;
    public int index;
    public int offset;
    public int flag;
    public int state;

    public ObjectList() {
	this(20);
    }

    public ObjectList(int size) {
	this.elements = new Object[size];
    }

    public final Object get(int i) {
	return this.elements[i];
    }

    /*
     * 函数作用：往数组尾部添加元素
     */
    public final void add(Object obj) {
	if (this.count == this.elements.length) {
	    final Object[] elements = new Object[this.elements.length + 5];
	    System.arraycopy(this.elements, 0, elements, 0, this.count);
	    this.elements = elements;
	}
	this.elements[this.count++] = obj;
    }

    public final void set(int cursor, Object obj) {
	this.elements[cursor] = obj;
    }

    /*
     * 函数作用：在数组头部加入元素
     */
    public final void insertFirst(int count, Object obj) {
	if (this.count == this.elements.length) {
	    final Object[] elements = new Object[this.elements.length + 5];
	    // Copies nothing; the next copy shifts every element one slot right into the new array so that
	    // slot 0 is free.
	    System.arraycopy(this.elements, 0, elements, 0, 0);
	    System.arraycopy(this.elements, 0, elements, 1, this.count);
	    this.elements = elements;
	} else {
	    // System.arraycopy copies overlapping ranges as if through a temporary array, so shifting
	    // right within the same array keeps every element.
	    System.arraycopy(this.elements, 0, this.elements, 1, this.count);
	}
	this.elements[0] = obj;
	++this.count;
    }

    public final void swap(int firstIndex, int secondIndex) {
	final Object object = this.elements[firstIndex];
	this.elements[firstIndex] = this.elements[secondIndex];
	this.elements[secondIndex] = object;
    }

    public final void removeUnordered(int index) {
	// Fills the hole with the last element, so removal takes constant time but changes the order:
	// removing index 1 from [a,b,c,d] gives [a,d,c].
	this.elements[index] = this.elements[this.count - 1];
	this.elements[this.count - 1] = null;
	--this.count;
    }

    public final void removeAt(int index) {
	final int n = index + 1;
	// Shifts the tail left by one to keep the order, then clears the freed last slot.
	System.arraycopy(this.elements, n, this.elements, index, this.count - n);
	this.elements[--this.count] = null;
    }

    /*
     * 函数作用：删除数组中元素为obj的元素(根据对象相互间的equals方法比较)
     */
    public final void remove(Object obj) {
	int index = -1;
	for (int i = 0; i < this.count; ++i) {
	    // Compares with the stored element's equals and removes only the first match; a miss only
	    // prints a message.
	    if (this.elements[i].equals(obj)) {
		index = i;
		break;
	    }
	}
	if (index != -1) {
	    this.removeAt(index);
	} else {
	    System.out.println("Wrong in removeElement! do not find the fix Object");
	}
    }

    public final int size() {
	return this.count;
    }

    public final void clear() {
	// Resets only count; the old references stay in the array until add overwrites them.
	this.count = 0;
    }

    /*
     * 函数作用：返回对象obj在数组中的下标
     */
    public final int indexOf(Object obj) {
	int n = -1;
	for (int i = 0; i < this.count; ++i) {
	    if (this.elements[i].equals(obj)) {
		n = i;
		break;
	    }
	}
	return n;
    }
}
