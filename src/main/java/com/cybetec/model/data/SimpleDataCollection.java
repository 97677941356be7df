/*
 * List-backed DataCollection in which every record counts as ready, so the plain and ready
 * navigation methods give the same answers. It starts with one record and grows or shrinks through
 * addData and removeData.
 */
package com.cybetec.model.data;

import java.util.ArrayList;
import java.util.List;

class SimpleDataCollection extends DataCollection
{
    private List<Data> mReadyData = new ArrayList<Data>();

    SimpleDataCollection(Template model, Data data)
    {
        super(model);
        mReadyData.add(data);
    }

    void addData(Data data)
    {
        mReadyData.add(data);
    }

    void removeData(Data data)
    {
        mReadyData.remove(data);
    }

    @Override
    List<Data> getReadyData()
    {
        return mReadyData;
    }

    @Override
    int getArticlesCount()
    {
        return mReadyData.size();
    }

    @Override
    String findPrevArticle(String id, boolean isCycled)
    {
        return findPrevReadyArticle(id, isCycled);
    }

    @Override
    String findPrevReadyArticle(String id, boolean isCycled)
    {
        // The id is resolved through the model and located with indexOf, which uses Data.equals by
        // id. An id unknown to the model or absent from the list yields null.
        Data data = model.getData(id);
            if (data != null)
            {
                int pos = mReadyData.indexOf(data);
                if (pos != -1)
                {
                    // At the first position without cycling, pos stays 0 and the same id is
                    // returned. With [A, B, C], the previous of A is C when cyclic and A
                    // otherwise.
                    if (pos > 0)
                    {
                        pos--;
                    }
                    else if (isCycled)
                    {
                        pos = mReadyData.size() - 1;
                    }

                    return mReadyData.get(pos).id;
                }
            }

            return null;
    }

    @Override
    String findNextArticle(String id, boolean isCycled)
    {
        return findNextReadyArticle(id, isCycled);
    }

    @Override
    String findNextReadyArticle(String id, boolean isCycled)
    {
        Data data = model.getData(id);
            if (data != null)
            {
                int pos = mReadyData.indexOf(data);
                if (pos != -1)
                {
                    // Likewise, the next of C in [A, B, C] is A when cyclic and C otherwise.
                    if (pos < mReadyData.size() - 1)
                    {
                        pos++;
                    }
                    else if (isCycled)
                    {
                        pos = 0;
                    }
                    return mReadyData.get(pos).id;
                }
            }

            return null;
    }
}
