package brilato.ase;

/**
 * The value of an evaluation, converted to the requested output type.
 */
public class EvalResult {

	/**
	 * Null when the script's value was JavaScript undefined.
	 */
	private final Object result;

	public EvalResult(Object result) {
		this.result = result;
	}

	public Object getResult() {
		return result;
	}
}
