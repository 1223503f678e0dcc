/*
 * Sorts a Vector in place by a comparator: quicksort partitions ranges of six or more elements
 * around a median-of-three pivot and leaves shorter ranges unsorted, then one insertion sort over
 * the whole vector finishes them.
 */
package oracle.ias.cache;

import java.util.Vector;

class CacheSorter
{
  private static void quicksort(Vector v, int begin, int end, CacheInfoComp c)
    throws Exception
  {
    if (end - begin > 4)
    {

      int middle = (end + begin)/2;
      if (c.compare(v.elementAt(begin), v.elementAt(middle)) > 0)
        swap(v, begin, middle);
      if (c.compare(v.elementAt(begin), v.elementAt(end)) > 0)
        swap(v, begin, end);
      if (c.compare(v.elementAt(middle), v.elementAt(end)) > 0)
        swap(v, middle, end);
      // Parks the pivot at end - 1; begin and end now hold values no greater and no smaller than
      // it, so both scans stop within the range.
      swap(v, middle, end - 1);

      int i = begin;
      int j = end - 1;
      Object pivot = v.elementAt(j);

      for (;;)
      {
        while (c.compare(v.elementAt(++i), pivot) < 0);
        while (c.compare(v.elementAt(--j), pivot) > 0);
        if (j < i)
        {
          // Puts the pivot into its final slot i, between the two sub-ranges.
          swap(v, i, end - 1);
          quicksort(v, begin, j, c);
          quicksort(v, i + 1, end, c);
          break;
        }
        else
        {
          swap(v, i, j);
        }
      }
    }
  }


  private static void swap(Vector v, int i, int j)
  {
    Object tmp = v.elementAt(i);
    v.setElementAt(v.elementAt(j), i);
    v.setElementAt(tmp, j);
  }

  private static void insertsort(Vector v, int begin, int end, CacheInfoComp c)
    throws Exception
  {
    for (int i = begin + 1; i <= end; i++)
    {
      Object v_i = v.elementAt(i);
      int j = i;
      while ((j > begin) && (c.compare(v.elementAt(j - 1), v_i) > 0))
      {
        v.setElementAt(v.elementAt(j - 1), j);
        j--;
      }
      v.setElementAt(v_i, j);
    }
  }


  // quicksort leaves small ranges unsorted; the insertion sort pass finishes them
  public static void sort(Vector v, CacheInfoComp c)
    throws Exception
  {
    // An empty vector gives end = -1, so both passes do nothing.
    quicksort(v, 0, v.size() - 1, c);
    insertsort(v, 0, v.size() - 1, c);
  }
}
