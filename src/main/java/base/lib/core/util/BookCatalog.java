package base.lib.core.util;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.tool.AppConstants;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The word books the app knows: the .cbk files installed in the notebook folder, and the records of
 * the bundled book list (name column of the nbk hash list), which may not be installed yet. The
 * collected-words book has type "Collect", every other book "Book".
 */
public class BookCatalog {

    private static class Entry {
        String name;
        String type;
        boolean installed;
    }

    private final List<Entry> entries = new ArrayList<>();

    public void clear() {
        entries.clear();
    }

    public void loadInstalled() {
        File[] files = new File(AppUtils.getNotebookDir()).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".cbk")) {
                add(f.getName().substring(0, f.getName().length() - 4), true);
            }
        }
    }

    public void loadRecords() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(CiDaoApplication.getAppContext()
                .getResources().openRawResource(AppConstants.nbkHashRawId), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] cols = line.split("\t");
                if (cols.length > 2 && cols[2].endsWith(".cbk")) {
                    add(cols[2].substring(0, cols[2].length() - 4), false);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void add(String name, boolean installed) {
        for (Entry e : entries) {
            if (e.name.equals(name)) {
                e.installed |= installed;
                return;
            }
        }
        Entry e = new Entry();
        e.name = name;
        e.type = name.equals("collect") ? "Collect" : "Book";
        e.installed = installed;
        entries.add(e);
    }

    public void sort() {
        Collections.sort(entries, (a, b) -> a.name.compareTo(b.name));
    }

    public void filterByType(String type) {
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            if (!it.next().type.equals(type)) it.remove();
        }
    }

    public int size() {
        return entries.size();
    }

    public boolean isInstalled(int index) {
        return entries.get(index).installed;
    }

    public String getName(int index) {
        return entries.get(index).name;
    }
}
