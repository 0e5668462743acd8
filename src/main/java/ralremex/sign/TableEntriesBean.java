package ralremex.sign;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * The aliases of the listed certificates and the table model showing them; row i belongs to
 * aliases.get(i).
 */
public class TableEntriesBean {

    private List<String> aliases;
    private TableModel tableModel;

    public List<String> getAliases() {
        return aliases;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    public void setTableModel(TableModel tableModel) {
        this.tableModel = tableModel;
    }
}
