/*
 * Plain holder filled by LWResultSet while it reads a section's field lines, and copied out field
 * by field to callers' own LWFieldInfo objects; the defaults mean no column index, the plain
 * string type and no fixed length.
 */
package cyvanor.data;

/**
Describes one field of a result set: its name, its column index, its type,
and for a fixed-length field its maximum length. Type 6 is the plain string
type.
 */
public class LWFieldInfo
{
    public String  m_name       = null;
    public int     m_index      = -1;
    public int     m_type       = 6;
    public boolean m_isFixedLen = false;
    public int     m_maxLen     = 0;
}
