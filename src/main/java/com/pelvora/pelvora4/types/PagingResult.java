package com.pelvora.pelvora4.types;

import java.io.Serializable;
import java.util.Vector;

/**
 * Результат для постраничного вывода записей.
 */
public class PagingResult implements Serializable {
	private static final long serialVersionUID = -8928207483629385158L;
	private Vector<? extends obj4> elements; // вектор элементов для отображения
	private int totalLength; // общее количество записей
	private int offset; // смещение от первого
	
    public PagingResult() {
    	
    }

    /**
     * Создает результат постраничного вывода.
     * @param elements вектор выходных записей
     * @param totalLength общее количество записей
     * @param offset смещение относительно первого объекта
     */
    public PagingResult(Vector<? extends obj4> elements, int totalLength, int offset) {
        // elements is only the current page, totalLength counts all records, and offset is the
        // position of the first element. Example: offset 20 with 10 elements and total 95 shows
        // records 21–30 of 95.
        this.elements = elements;
        this.totalLength = totalLength;
        this.offset = offset;
    }
    
	public Vector<? extends obj4> getElements() {
		return elements;
	}

	public void setElements(Vector<? extends obj4> elements) {
		this.elements = elements;
	}

	public int getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(int totalLength) {
		this.totalLength = totalLength;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
