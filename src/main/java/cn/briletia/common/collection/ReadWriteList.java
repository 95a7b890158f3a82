/*
 * Extends ArrayList so that the overridden operations run under one ReentrantReadWriteLock.
 * Changes take the write lock and queries take the read lock, so many readers proceed together
 * while a writer excludes all of them. indexOf and lastIndexOf copy the elements under the read
 * lock and search the copy afterwards. Subclasses use mRLock and mWLock directly, and callers can
 * take readLock() or writeLock() to make several calls act as one.
 */
package cn.briletia.common.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteList<E> extends ArrayList<E> {
    private ReadWriteLock mLock;

    protected Lock mRLock;

    protected Lock mWLock;

    public ReadWriteList() {
        super();
        init();
    }

    /**
     * The locks are not set inline, so every constructor calls this after super(); without it the
     * locked methods would fail on a null lock.
     */
    private void init() {
        mLock = new ReentrantReadWriteLock();
        mRLock = mLock.readLock();
        mWLock = mLock.writeLock();
    }

    @Override
    public void add(int location, E object) {
        mWLock.lock();
        try {
            super.add(location, object);
        } finally {
            mWLock.unlock();
        }
    }

    @Override
    public boolean add(E object) {
        mWLock.lock();
        try {
            return super.add(object);
        } finally {
            mWLock.unlock();
        }
    }

    public ReadWriteList(int capacity) {
        super(capacity);
        init();
    }

    public ReadWriteList(Collection<? extends E> collection) {
        super(collection);
        init();
    }

    @Override
    public boolean addAll(int location, Collection<? extends E> collection) {
        mWLock.lock();
        try {
            return super.addAll(location, collection);
        } finally {
            mWLock.unlock();
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        mWLock.lock();
        try {
            return super.addAll(collection);
        } finally {
            mWLock.unlock();
        }
    }

    @Override
    public void clear() {
        mWLock.lock();
        try {
            super.clear();
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * Only this list's lock is held; the other object is read without any lock of its own.
     */
    @Override
    public boolean equals(Object object) {
        mRLock.lock();
        try {
            return super.equals(object);
        } finally {
            mRLock.unlock();
        }
    }

    @Override
    public E get(int location) {
        mRLock.lock();
        try {
            return super.get(location);
        } finally {
            mRLock.unlock();
        }
    }

    @Override
    public int hashCode() {
        mRLock.lock();
        try {
            return super.hashCode();
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * 在读锁下复制元素快照，再在锁外查找
     */
    @Override
    public int indexOf(Object object) {
        // toArray fills elementData in place because it has exactly size slots. equals then runs
        // outside the lock, so the index describes the snapshot, and a later write can move the
        // element.
        mRLock.lock();
        int size = super.size();
        Object[] elementData = new Object[size];
        super.toArray(elementData);
        mRLock.unlock();
        // For example, in [a, null, a] indexOf(a) is 0 and indexOf(null) is 1, while
        // lastIndexOf(a) is 2.
        if (object != null) {
            for (int i = 0; i < size; i++) {
                if (object.equals(elementData[i])) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                if (elementData[i] == null) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        mRLock.lock();
        try {
            return super.isEmpty();
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * 同上，基于元素快照从后向前查找
     */
    @Override
    public int lastIndexOf(Object object) {
        mRLock.lock();
        int size = super.size();
        Object[] elementData = new Object[size];
        super.toArray(elementData);
        mRLock.unlock();
        if (object != null) {
            for (int i = size - 1; i >= 0; i--) {
                if (object.equals(elementData[i])) {
                    return i;
                }
            }
        } else {
            for (int i = size - 1; i >= 0; i--) {
                if (elementData[i] == null) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Only creating the iterator is under the read lock; stepping through it afterwards is not.
     */
    @Override
    public ListIterator<E> listIterator() {
        mRLock.lock();
        try {
            return super.listIterator();
        } finally {
            mRLock.unlock();
        }
    }

    @Override
    public ListIterator<E> listIterator(int location) {
        mRLock.lock();
        try {
            return super.listIterator(location);
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * The lock is reentrant, so a holder can still call this list's read methods. A write method
     * would block, because a read lock cannot be upgraded to the write lock.
     */
    public Lock readLock() {
        return mRLock;
    }

    @Override
    public E remove(int location) {
        mWLock.lock();
        try {
            return super.remove(location);
        } finally {
            mWLock.unlock();
        }
    }

    @Override
    public E set(int location, E object) {
        mWLock.lock();
        try {
            return super.set(location, object);
        } finally {
            mWLock.unlock();
        }
    }

    @Override
    public int size() {
        mRLock.lock();
        try {
            return super.size();
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * The lock covers only creating the view.
     */
    @Override
    public List<E> subList(int start, int end) {
        mRLock.lock();
        try {
            return super.subList(start, end);
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * A holder of the write lock may also call the read methods, because the owner of the write
     * lock can take the read lock. Hold it to make several changes appear as one.
     */
    public Lock writeLock() {
        return mWLock;
    }

}
