/*
 * Tracks which panels are hidden inside each numbered container. A container with no entry shows
 * everything. An entry either hides all ids except those in needShow, or hides only the ids in
 * needHide. A null id addresses the whole container: hide creates a hide-all entry, and show
 * removes the entry together with its per-id lists. hide and show return true only when they
 * change state.
 */
package com.cybetec.model.data;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class HiddenPanels
{
    private SparseArray<HiddenPanel> panels = new SparseArray<>();

    /**
     * Example: after hide(5, null) and show(5, "a"), isHidden(5, "a") is false and isHidden(5,
     * "b") is true. A null id reports true whenever the container has any entry.
     */
    public boolean isHidden(int container, String id, String prefix)
    {
        HiddenPanel panel = panels.get(container);

        if (panel != null)
        {
            String key = getKey(id, prefix);
            if (key == null)
            {
                return true;
            }
            else
            {
                if (panel.hideAll)
                {
                    return !panel.needShow.contains(key);
                }
                else
                {
                    return panel.needHide.contains(key);
                }
            }
        }
        else
        {
            return false;
        }
    }

    public boolean hide(int container, String id, String prefix)
    {
        HiddenPanel panel = panels.get(container);
        boolean result = false;
        String key = getKey(id, prefix);

        // A whole-container hide only acts on a container without an entry; an existing per-id
        // entry is left unchanged and false is returned.
        if (key == null)
        {
            if (panel == null)
            {
                panel = new HiddenPanel();
                panel.hideAll = true;
                panels.put(container, panel);
                result = true;
            }
        }
        else
        {
            if (panel == null)
            {
                panel = new HiddenPanel();
                panels.put(container, panel);
            }

            // The key moves from needShow to needHide, and the contains checks keep each list free
            // of duplicates.
            if (panel.needShow.contains(key))
            {
                panel.needShow.remove(key);
                result = true;
            }

            if (!panel.needHide.contains(key))
            {
                panel.needHide.add(key);
                result = true;
            }
        }

        return result;
    }

    public boolean show(int container, String id, String prefix)
    {
        HiddenPanel panel = panels.get(container);
        boolean result = false;
        if (panel != null)
        {
            String key = getKey(id, prefix);

            if (key == null)
            {
                panels.remove(container);
                result = true;
            }
            else
            {
                // Mirror of hide: the key moves into needShow and out of needHide, which makes it
                // visible again in a hide-all entry. With no entry nothing is hidden, so nothing
                // changes.
                if (!panel.needShow.contains(key))
                {
                    panel.needShow.add(key);
                    result = true;
                }

                if (panel.needHide.contains(key))
                {
                    panel.needHide.remove(key);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * The key is the id itself, so a null id always selects the whole container.
     */
    private String getKey(String id, String prefix)
    {
        return id;
    }

    private class HiddenPanel
    {
        boolean hideAll;
        List<String> needShow = new ArrayList<>();
        List<String> needHide = new ArrayList<>();
    }
}
