package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;
import com.google.code.morphia.annotations.Id;

import java.io.Serializable;

/**
 * Base of all stored objects, with the following fields:<br>
 * - id - object id (integer:32 bits)<br>
 * - hr - human-readable name<br>
 * - is_test - test flag<br>
 * - when_created, when_modified, when_deleted <br>
 */

@Entity    // marks object as a morphia entity
public abstract class obj4 implements Serializable {
  /**
   * Fixed serialVersionUID keeps serialized objects readable while the class changes compatibly.
   */
  private static final long serialVersionUID = -6178760582207538537L;
  
  /**
   * Each object type owns a block of 10000 ids; subclasses declare their type number in IDT.
   */
  public final static int IDS_PER_IDT=10000; // size of the ID range of each object type
  
  @Id
  private int id; // object id (integer:32 bits)

  private String hr;     // human-readable name

  private int is_test;
  
  /**
   * Creation time is set when the object is constructed, in epoch milliseconds.
   */
  private long when_created=System.currentTimeMillis(); // when created
  private long when_modified; // last modification
  /**
   * Zero means not deleted; toString reports "deleted" only for a positive value.
   */
  private long when_deleted; // when deleted
  
  //ACCESS METHODS
  public int getId() {
    return id;
  }

  public void setId(int value) {
    this.id = value;
  }

  public String getHr() {
    // With no name set, the numeric id is returned as the name, so this never returns null.
    if (hr==null) 
      return(Integer.toString(id));
    return hr;
  }

  public void setHr(String value) {
    this.hr = value;
  }

  public int getIs_test() {
    return is_test;
  }

  public void setIs_test(int is_test_val) {
    this.is_test = is_test_val;
  }

  public long getWhen_created() {
    return when_created;
  }

  public void setWhen_created(long value) {
    this.when_created = value;
  }

  public long getWhen_modified() {
    return when_modified;
  }

  public void setWhen_modified(long value) {
    this.when_modified = value;
  }

  public long getWhen_deleted() {
    return when_deleted;
  }

  public void setWhen_deleted(long value) {
    this.when_deleted = value;
  }
  
  public obj4() {
      is_test=0;
  }
  
  //SET MODIFIED TIME
  protected void setModified() {
    this.when_modified=System.currentTimeMillis();
  }
  

  public String toString() {
    return new StringBuilder("ID=").append(getId()).append(" test=").append(getIs_test()).
        append(when_deleted>0?" deleted":"").toString();
  }

} // class obj4
