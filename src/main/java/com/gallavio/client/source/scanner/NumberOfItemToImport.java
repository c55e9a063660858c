/*
 * Holds an immutable import count that is built only through the three factories. The all case
 * stores Integer.MAX_VALUE, so code that reads only the count still gets a bound above any real
 * count, and isAllItemToImport tells the all case apart.
 */
package com.gallavio.client.source.scanner;

/**
 * How many new items a first scan imports: none, a given number, or all of them.
 */
public class NumberOfItemToImport {

    private final boolean allItemToImport;
    private final int numberOfItemToImport;

    private NumberOfItemToImport(boolean allItemToImport, int numberOfItemToImport) {
        this.allItemToImport = allItemToImport;
        this.numberOfItemToImport = numberOfItemToImport;
    }

    public static NumberOfItemToImport createInstanceForNoItems() {
        return new NumberOfItemToImport(false, 0);
    }

    /**
     * The count is not checked: 0 gives the same state as the none case, and a negative value is
     * kept as given.
     */
    public static NumberOfItemToImport createInstanceForNumberOfItems(int numberOfItems) {
        return new NumberOfItemToImport(false, numberOfItems);
    }

    public static NumberOfItemToImport createInstanceForAllItems() {
        return new NumberOfItemToImport(true, Integer.MAX_VALUE);
    }

    public boolean isAllItemToImport() {
        return allItemToImport;
    }

    public int getNumberOfItemToImport() {
        return numberOfItemToImport;
    }

    @Override
    public String toString() {
        // For example, the none case prints 0, a count of 5 prints 5, and the all case prints all
        // rather than 2147483647.
        return allItemToImport ? "all" : String.valueOf(numberOfItemToImport);
    }
}
