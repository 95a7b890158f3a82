/*
 * An ArrayList kept sorted by a Comparator so that lookups can use binary search. add finds the
 * insertion point by bisection and, unless duplicates are permitted, rejects an element that
 * compares equal to one already present. remove bisects the same way when duplicates are
 * forbidden. Only these two methods are overridden here, so the order holds only for elements
 * added through add(T).
 */
package cn.briletia.common.util;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * 有序列表的泛型类,主要用来折半查找，提高查询操作的效率，缺点是插入和删除操作效率降低，
 * 适合于查询操作远远多于插入和删除操作的环境
 */
public class OrderedList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 6042257577267157249L;
    /**
     * When true, equal elements are inserted next to each other, and remove falls back to
     * ArrayList's equals-based removal.
     */
    private boolean mPermitRepeat = false;
    private Comparator<T> comparetor;

    /**
     * 构造函数，不允许相同元素存在
     */
    public OrderedList(Comparator<T> comparetor) {
        this(comparetor, false);
    }

    /**
     * @param permitRepeat 是否允许相同的元素存在
     */
    public OrderedList(Comparator<T> comparetor, boolean permitRepeat) {
        this.comparetor = comparetor;
        mPermitRepeat = permitRepeat;
    }

    /**
     * 添加元素,不允许相同元素时，仅当要添加的值与原列表中的所有的值都不相等时
     * 才添加进入
     */
    @Override
    public boolean add(T t) {
        int i, j, k;
        j = size();			//size变量保存下原来的list的大小

        if (j == 0) {
            i = 0;
            add(i, t);
            return true;
        }

        i = 0;
        k = j - 1;			//k变量保存数组元素的最大下标

        if (comparetor.compare(t, get(i)) < 0) {
            add(i, t);
            return true;
        }

        if (comparetor.compare(t, get(k)) > 0) {
            add(j, t);
            return true;
        }

        if (comparetor.compare(t, get(i)) == 0) {
            if (mPermitRepeat) {
                // An equal element is inserted in front of its match; when duplicates are refused,
                // the method returns false instead.
                add(i, t);
            }
            return mPermitRepeat;
        }

        if (comparetor.compare(t, get(k)) == 0) {
            if (mPermitRepeat) {
                add(k, t);
            }
            return mPermitRepeat;
        }

        // Search for t in list
        while ((i + 1) < k) {
            // The bisection keeps t above get(i) and below get(k). For example, adding 25 to [10,
            // 20, 30, 40]: j=1 moves i to 1, j=2 moves k to 2, the loop stops, and 25 is inserted
            // at index 2.
            j = (i + k) / 2;

            int ret = comparetor.compare(t, get(j));

            if (ret == 0) {
                if (mPermitRepeat) {
                    add(j, t);
                }
                return mPermitRepeat;
            }
            if (ret > 0) {
                i = j;
            } else {
                k = j;
            }
        }

        add(i + 1, t);
        return true;
    }

    /*
     * 需要继承该类的子类自动完成相应的类型处理
     */
    @Override
    public boolean remove(Object o) {
        if (mPermitRepeat) {
            return super.remove(o);
        }

        int i = 0;
        int j = 0;
        // On an empty list k is -1, so the loop is skipped and the size check below returns false.
        int k = size() - 1;
        while (i < k) {
            j = (i + k) / 2;
            int ret = comparetor.compare((T) o, get(j));
            if (ret == 0) {
                super.remove(j);
                return true;
            }
            if (ret > 0) {
                i = j + 1;
            } else {
                k = j - 1;
            }
        }

        if (i >= size()) {
            return false;
        }

        if (comparetor.compare((T) o, get(i)) == 0) {
            super.remove(i);
            return true;
        }

        return false;
    }

}
