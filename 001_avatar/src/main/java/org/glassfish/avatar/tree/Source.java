/*
 * An immutable value for a node's position: the module, the file path, the file's last-modified
 * time, and the line and column. It can be built from a module file and a StAX Location, or from
 * another Source shifted by offsets. Equality and hashing use all six fields. Ordering uses only
 * the path, line and column.
 */
package org.glassfish.avatar.tree;

import java.util.Objects;

import javax.xml.stream.Location;

import org.glassfish.avatar.archive.Module;
import org.glassfish.avatar.archive.ModuleFile;

/**
 * Source is an immutable encapsulation of the location of a node
 * within a file.
 */
public class Source
        implements Comparable<Source> {

    private final Module module;
    private final String moduleName;
    private final String filePath;
    private final long lastModified;
    private final int lineNumber;
    private final int columnNumber;

    public Source(ModuleFile file, Location location) {
        // The stored path joins the file's directory path and relative path with no separator
        // added. The line and column come from the parser's Location.
        this(file.getModule(), file.getModule().getName(),
                file.getDirectory().path() + file.getPath(),
                file.getLastModifiedTime(),
                location.getLineNumber(),
                location.getColumnNumber());
    }

    public Source(Module module, String moduleName, String filePath,
            long lastModified, int lineNumber, int columnNumber) {
        this.module = module;
        this.moduleName = moduleName;
        this.filePath = filePath;
        this.lastModified = lastModified;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public Source(Source source, int lineOffset, int columnOffset) {
        this(source.module, source.moduleName, source.filePath,
                source.lastModified,
                source.lineNumber + lineOffset,
                source.columnNumber + columnOffset);
    }

    public Module getModule() {
        return module;
    }
    
    public String getFilePath() {
        return filePath;
    }

    public long getLastModifiedTime() {
        return lastModified;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof Source) {
            Source s = (Source) obj;
            return module.equals(s.module) &&
                    moduleName.equals(s.moduleName) &&
                    filePath.equals(s.filePath) &&
                    lastModified == s.lastModified &&
                    lineNumber == s.lineNumber &&
                    columnNumber == s.columnNumber;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(module, moduleName, filePath, lastModified, lineNumber, columnNumber);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(filePath);
        b.append(' ');
        b.append("line ");
        b.append(lineNumber);
        b.append(", column ");
        b.append(columnNumber);
        b.append(" of ");
        b.append(moduleName);
        return b.toString();
    }

    @Override
    public int compareTo(Source other) {
        // Orders by file path, then line, then column. The module, module name and timestamp are
        // ignored, so two sources that are not equal can still compare as 0.
        if (this == other) { return 0; }

        int result = filePath.compareTo(other.filePath);
        if (result == 0) {
            result = lineNumber - other.lineNumber;
            if (result == 0) {
                result = columnNumber - other.columnNumber;
            }
        }

        return result;
    }
}
