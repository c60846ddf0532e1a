package ctag.input.buttons;

/**
 * A push button whose label is set by its owner.
 */
public class NlsButton extends java.awt.Button {
}
