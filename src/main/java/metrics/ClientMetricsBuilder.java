/*
 * sourceMetrics must be a list before StoreCallback adds to it; build shares that list.
 */
package metrics;

import java.util.List;

public final class ClientMetricsBuilder {
    public Object window;
    public List<ClientMetrics.SourceMetrics> sourceMetrics;
    public Object globalMetrics;
    public String namespace;

    public ClientMetrics build() {
        return new ClientMetrics(window, sourceMetrics, globalMetrics, namespace);
    }
}
