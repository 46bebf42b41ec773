package co.garlador.garlador;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by age, youngest (latest modified) first, or oldest first when reversed.
 */
class FileAgeComparator implements Comparator<File> {
    private final boolean reverse;

    FileAgeComparator(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public int compare(File a, File b) {
        // Comparing b to a puts newer files first: times 200 and 100 order the 200 file first, and
        // Long.compare cannot overflow.
        int byAge = Long.compare(b.lastModified(), a.lastModified());
        return reverse ? -byAge : byAge;
    }
}
