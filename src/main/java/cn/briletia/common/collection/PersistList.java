package cn.briletia.common.collection;

/**
 * 解决删除中间Item后导致下标错乱问题
 */
public class PersistList<E> extends ReadWriteList<E> {
    /**
     * Sentinel stored in place of null, so removed slots keep their index. get maps it back to
     * null. If EMPTY is null, the slot holds a plain null.
     */
    private final E NULL;

    public PersistList(E EMPTY) {
        this.NULL = EMPTY;
    }

    @Override
    public E get(int index) {
        mRLock.lock();
        try {
            // An out-of-range index returns null instead of throwing.
            if (index < 0 || index >= size()) {
                return null;
            }
            Object obj = super.get(index);
            if (obj == NULL) {
                return null;
            }
            return (E) obj;
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * 实际有值的数目，即排除为null的元素
     */
    public int realSize() {
        // Copied under the read lock, counted outside it. Raw null entries and slots holding the
        // sentinel are both subtracted.
        mRLock.lock();
        int size = super.size();
        Object[] elementData = new Object[size];
        super.toArray(elementData);
        mRLock.unlock();
        int nullCount = 0;
        for (int i = 0; i < size; i++) {
            if (elementData[i] == null || elementData[i] == NULL) {
                nullCount++;
            }
        }
        return size - nullCount;
    }

    @Override
    public E remove(int index) {
        // The size never shrinks. The slot is overwritten with the sentinel and the previous
        // element is returned, null for a slot already removed.
        return set(index, null);
    }

    @Override
    public E set(int index, E element) {
        if (element == null) {
            element = NULL;
        }

        mWLock.lock();
        try {

            E old = null;
            // An out-of-range index is ignored and null is returned, with no exception.
            if (index >= 0 && index < size()) {
                old = super.set(index, element);
            }
            return old == NULL ? null : old;
        } finally {
            mWLock.unlock();
        }
    }
}
