package input;

public interface Input {
}
