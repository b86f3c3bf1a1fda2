import java.awt.Checkbox;
import java.awt.CheckboxGroup;

/**
 * A checkbox that always uses AppSettings.fontPlain5. All constructors pass through the
 * three-argument one.
 */
public
class FontCheckbox
extends Checkbox
{

	public FontCheckbox(String s)
		{
		this(s, null, false);
		}

	public FontCheckbox(String s, boolean flag)
		{
		this(s, null, flag);
		}

	public FontCheckbox(String s, CheckboxGroup checkboxgroup, boolean flag)
		{
		super(s, checkboxgroup, flag);
		setFont(AppSettings.fontPlain5);
		} // public FontCheckbox


}
