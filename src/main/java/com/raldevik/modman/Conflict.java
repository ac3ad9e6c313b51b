/*
 * Records one conflict as a type code, a description and its own list of the conflicting items.
 * dump prints the description, then each item sorted, one per line, indented two spaces deeper.
 */
package com.raldevik.modman;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class Conflict
   {
   public final static int ENVIRONMENT_CONFLICT = 1;
   public final static int FEATURE_CONFLICT = 2;
   // data members
   private int type;
   private String description;
   private ArrayList conflicting;

   public Conflict(int type, String desc, Collection c)
      {
      this.type = type;
      description = desc;
      // The items are copied, so later changes to the caller's collection do not reach this
      // conflict.
      conflicting = new ArrayList(c);
      }

   public int getType()
      {
      return type;
      }

   public String getDescription()
      {
      return description;
      }

   public Collection getConflicting()
      {
      return conflicting;
      }

   public void dump(String indent, PrintStream out)
      {
      out.println(indent + "conflict: " + description);
      indent = indent + "  ";
      // Sorts in place, so the elements must be mutually comparable. The order returned by
      // getConflicting changes too.
      Collections.sort(conflicting);
      for (Iterator iter = conflicting.iterator(); iter.hasNext();)
         {
         Object o = iter.next();
         out.println(indent + o.toString());
         }
      }
   }
