/*
 * Holds one table column: its name, a display width and the row values in a Vector. Rows are
 * appended in order with setNextData and read back by index.
 */
import java.util.Vector;

public class ColumnInfo{

	String _name;
	int _columnWidth;
	Vector _data = new Vector(50);


	public ColumnInfo(String name, int length)
	{
		_name = name.toString();
		_columnWidth = length;
	}

	/**
	 * Leaves the width at zero.
	 */
	public ColumnInfo(String name)
	{
		_name = name.toString();
	}
	public int getColumnWidth()
	{
		return _columnWidth;
	}

	public Vector getData()
	{
		return _data;
	}

	public String getData(int i)
	{
		return(String) _data.elementAt(i);
	}

	public String getName()
	{
		return _name;
	}

	public int getNumberOfRows()
	{
		return _data.size();
	}

	public void setColumnWidth(int i)
	{
		_columnWidth = i;
	}
	/**
	 * Replaces a value at an existing index only; the index must already be below getNumberOfRows.
	 */
	public void setData(int i, String _value)
	{
		_data.setElementAt(_value, i);
	}

	public void setData(Vector temp)
	{
		_data = temp;
	}
	public void setName(String s)
	{
		_name = s.toString();
	}
	public void setNextData(String _value)
	{
		_data.addElement(_value);
	}

} //ColumnInfo
