package oracle.dbtools.entrypoint;

public class Main {
    public static void main(String[] args) {
    }
}
