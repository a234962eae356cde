package unnamed;

/**
 * One entry of the device address book, a "name;number" line. Its ids come from its number.
 */
public class PhonebookEntry
{
  private String name;
  private String number;
  private int group;

  PhonebookEntry(String line) {
    int semicolon = line.indexOf(';');
    this.name = line.substring(0, semicolon);
    this.number = line.substring(semicolon + 1).trim();
  }

  public String getName() {
    return this.name;
  }

  public int getGuid() {
    return hashCode();
  }

  public int hashCode() {
    return this.number.hashCode();
  }

  public void setGroup(int group) {
    this.group = group;
  }

  public String toString() {
    return this.name + " " + this.number + " group " + this.group;
  }
}
