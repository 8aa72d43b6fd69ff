// Consistency of a grouped structure.

// True if any value in the first row x col values of the collective is missing.
function containsMissingValues(collective, row, col) {
	var values = collective.getPreferences();
	for (var i = 0; i < row; i++)
		for (var j = 0; j < col; j++)
			if (values[i][j] == null)
				return true;
	return false;
}
