/*
 * Holds one catalog app entry and sorts such entries. fastjson reads and writes its package name
 * under the JSON key "id". The nested comparator orders entries by addDate in descending string
 * order when both dates are present, then by name, both through one locale collator.
 */
package com.ralnoro.iwawa.iwawaapps.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.text.Collator;
import java.util.Comparator;

public class AppItem
{
    private String packageName;
    private String name;
    private String iconUrl;

    private String age;
    private String category;
    private String addDate;

    /**
     * The getter and the setter both carry the annotation, so parsing and serializing both use
     * "id" instead of "packageName".
     */
    @JSONField(name = "id")
    public String getPackageName()
    {
        return packageName;
    }

    @JSONField(name = "id")
    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    public String getAge()
    {
        return age;
    }

    public void setAge(String age)
    {
        this.age = age;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public String getAddDate()
    {
        return addDate;
    }

    public void setAddDate(String addDate)
    {
        this.addDate = addDate;
    }

    /**
     * Orders newest additions first, then by name.
     */
    public static class AppItemComparator implements Comparator<AppItem>
    {
        private final Collator collator;

        public AppItemComparator()
        {
            collator = Collator.getInstance();
            // PRIMARY strength ignores case and accent differences, so "Apple" and "apple" compare
            // equal.
            collator.setStrength(Collator.PRIMARY);
        }

        @Override
        public final int compare(AppItem a, AppItem b)
        {
            String addDateA = a.getAddDate();
            String addDateB = b.getAddDate();
            // If either date is missing, or the two dates compare equal, the name decides the
            // order.
            if (addDateA != null && addDateB != null)
            {
                // The arguments are swapped to get descending order: with addDate "b" on a and "a"
                // on b, compare("a", "b") is negative, so a, the larger string, sorts first.
                int result = collator.compare(addDateB, addDateA);
                if (result != 0)
                {
                    return result;
                }
            }
            String nameA = a.getName();
            String nameB = b.getName();

            return collator.compare(nameA, nameB);
        }
    }
}
