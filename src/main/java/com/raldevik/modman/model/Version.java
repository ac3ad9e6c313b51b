/*
 * Holds a four-part integer version, major.minor.tiny.patch, parsed from a string or from an
 * element's "version" attribute, with parse problems sent to an ErrorList. Comparisons walk the
 * parts from major to patch and stop at the first difference. matches tests membership in a range
 * whose low end is inclusive and whose high end is exclusive.
 */
package com.raldevik.modman.model;

import com.raldevik.util.ObjectUtil;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xml.DOMError;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import org.w3c.dom.Element;

//
// major ".minor" ( ".tiny" ( ".patch" )?  )?
//
public class Version
    implements Comparable
{
  private static final int NUM_PARTS = 4;
  private static final String[] PART_NAMES = new String[] {
    "major",
    "minor",
    "tiny",
    "patch"
  };

  /**
   * Always four slots; parts missing from the text stay 0, so "2.1" equals 2.1.0.0.
   */
  private int[] m_ver = new int[NUM_PARTS];

  private static TextManager errors = Package.errors;

  public static Version createFromXML(Element el, ErrorList errs)
  {
    Version v = new Version();
    String text = DOM.getTrimmed(DOM.getAttr(el, null, "version"));
    if (text != null) v.readXML(text, el, errs);
    return v;
  }

  public static Version createFromString(String ver, ErrorList errs)
  {
    Version v = new Version();
    v.readString(ver, errs);
    return v;
  }

  public Version()
  {
    this(1, 0, 0, 0);
  }

  public Version(int major, int minor)
  {
    this(major, minor, 0, 0);
  }
  public Version(int major, int minor, int tiny)
  {
    this(major, minor, tiny, 0);
  }
  public Version(int major, int minor, int tiny, int patch)
  {
    m_ver[0] = major;
    m_ver[1] = minor;
    m_ver[2] = tiny;
    m_ver[3] = patch;
  }

  public boolean equals(Object other)
  {
    if (other == null || !(other instanceof Version)) return false;
    Version v = (Version)other;
    for (int i = 0;  i < NUM_PARTS;  i++)
    {
      if (m_ver[i] != v.m_ver[i]) return false;
    }
    return true;
  }

  public int hashCode()
  {
    int hash = 0;
    for (int i = 0;  i < NUM_PARTS;  i++)
    {
      hash = ObjectUtil.hashCode(m_ver[i], hash);
    }
    return hash;
  }

  // -1    this < other
  //  0    this == other
  //  1    this > other
  public int compareTo(Object other)
  {
    Version v = (Version)other;
    // The first differing part decides: 1.2 vs 1.10 has equal majors, then 2 < 10, so the result
    // is -1.
    for (int i = 0;  i < NUM_PARTS;  i++)
    {
      if (m_ver[i] > v.m_ver[i]) return 1;
      else if (m_ver[i] < v.m_ver[i]) return -1;
    }
    return 0;
  }

  public boolean isLessThan(Version v)
  {
    for (int i = 0;  i < NUM_PARTS;  i++)
    {
      // Strictly less: equal versions fall through every part and return false.
      if (m_ver[i] > v.m_ver[i]) return false;
      else if (m_ver[i] < v.m_ver[i]) return true;
    }
    return false;
  }

  public boolean isLessThanOrEqual(Version v)
  {
    for (int i = 0;  i < NUM_PARTS;  i++)
    {
      if (m_ver[i] > v.m_ver[i]) return false;
      if (m_ver[i] < v.m_ver[i]) return true;
    }
    // All four parts equal, so the version counts as less than or equal.
    return true;
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(m_ver[0]).append('.').append(m_ver[1]);
    // Find last non-zero part
    int maxPos = 1;
    for (int i = 2;  i < NUM_PARTS;  i++)
    { if (m_ver[i] > 0) maxPos = i;
    }
    for (int i = 2;  i <= maxPos; i++)
    { buf.append('.').append(m_ver[i]);
    }
    return buf.toString();
  }

  // low is LOWER or EQUAL (inclusive)
  // high is UPPER exclusive
  // if low or high are null, assume no restriction in that direction
  public boolean matches(Version low, Version high)
  {
    // For low 1.0 and high 2.0: 1.0 and 1.5 match, while 2.0 does not.
    return Version.matches(this, low, high);
  }
  public static boolean matches(Version v, Version low, Version high)
  {
    if (v == null)
    {
      throw new IllegalArgumentException("Version comparison against a null version");
    }
    if (low != null && !low.isLessThanOrEqual(v)) return false;
    if (high != null && !v.isLessThan(high)) return false;
    return true;
  }

  public void readString(String ver, ErrorList errs)
  { parseString( ver, null, errs); // no element
  }

  public void readXML(String ver, Element el, ErrorList errs)
  {
    // The problem is reported, but parsing still goes ahead.
    if (ver == null) DOMError.missingAttr( el, "version", errs);
    else if (ver.equals("")) DOMError.emptyAttr(el, "version", errs);
    parseString(ver, el, errs);
  }

  private void parseString(String ver, Element el, ErrorList errs)
  {
    // Clears every part first, so a reused object keeps no digits from an earlier parse.
    for (int i = 0;  i < NUM_PARTS;  i++) m_ver[i] = 0;
    int[] periods = new int[NUM_PARTS+1];
    // Treating the start as a period at index -1 makes the first part begin at index 0.
    periods[0] = -1;  // Force a FENCE POST!
    // Stops after four parts or once the last period reaches the end of the text. For "3.4.5",
    // periods become -1, 1, 3 and 5, giving 3, 4 and 5 with patch left 0. For "1.2.3.4.5", the
    // ".5" is never read.
    for( int i = 1;
             (i <= NUM_PARTS) && (periods[i-1] < ver.length());
             i++)
    {
      // Find the first period starting with the last part's period
      periods[i] = ver.indexOf('.', periods[i-1] + 1);
      // With no further period, this part runs to the end of the string.
      if (periods[i] < 0) periods[i] = ver.length();
      String part = ver.substring(periods[i-1] + 1, periods[i]);
      try
      { m_ver[i-1] = Integer.parseInt(part);
      }
      catch(NumberFormatException ex)
      { /** Invalid version string ({0}).  [{1}] part could not be parsed as an integer. */
        // The failing part keeps its cleared 0 and the loop moves on, so "1.x.3" yields 1.0.3 with
        // an error naming the minor part.
        errs.reportError(ErrorList.ERROR,
            el, null, errors.getText("Version-report-Error"), new Object[] { ver, PART_NAMES[i-1] });
      }
    }
  }
}
